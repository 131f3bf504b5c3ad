/*
 * Calls ApiService through a Retrofit client aimed at the base URL from WarplyProperty, against
 * the StubServer started by TestHost. It checks both the answers and the headers each call sends.
 * Each body is one named section holding an action and filters, which StubServer resolves against
 * its data or the signed-in user's lists. result reduces an answer to one field per item, so a
 * whole list compares as a single string.
 */
package ly.warp.sdk.io.volley;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.request.WarplySharingHistoryRequest;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.stubs.StubServer;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    private static final String APP = "test-app";
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start(context);
        // The client is built only after the server has started, and is built again before every
        // test.
        api = new Retrofit.Builder().baseUrl(WarplyProperty.getBaseUrl(context)).build().create(ApiService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * StubServer's context calls want a body with exactly one key, so the request goes under a
     * single section name. For example, body("coupon", {"action":"user_coupons"}) sends
     * {"coupon":{"action":"user_coupons"}}.
     */
    private static RequestBody body(String section, JSONObject request) throws Exception {
        return RequestBody.create(new JSONObject().put(section, request).toString(), MediaType.get("application/json"));
    }

    /** The given field of each result, in order. */
    private static String result(Call<ResponseBody> call, String field) throws Exception {
        // Runs the call synchronously on this thread, and any status other than 200 fails here. An
        // answer without a result array, such as a status 0 reply from StubServer, makes
        // getJSONArray throw JSONException.
        Response<ResponseBody> response = call.execute();
        assertEquals(200, response.code());
        JSONArray result = new JSONObject(response.body().string()).getJSONArray("result");
        JSONArray values = new JSONArray();
        for (int i = 0; i < result.length(); i++)
            values.put(result.getJSONObject(i).get(field));
        return values.toString();
    }

    @Test
    public void eachCallGetsTheServersAnswerForItsRequest() throws Exception {
        assertEquals("[\"cs-coffee\",\"cs-cinema\"]", result(api.getCouponsets(APP,
                body("coupon", new JSONObject().put("action", "couponsets").put("active", true)),
                "2026-12-12", "org.example.app", "device-1", "android", "web-1", "signature-1"), "uuid"));
        // received matches on path text, and with its trailing slash /context/ picks out the
        // /api/mobile/v2/.../context/ calls but not /oauth/.../context; get(0) is the earliest of
        // them. StubServer stores header names in lower case, hence the lower-case lookups.
        JSONObject headers = server.received("/context/").get(0).getJSONObject("headers");
        assertEquals("2026-12-12", headers.getString("loyalty-date"));
        assertEquals("org.example.app", headers.getString("loyalty-bundle-id"));
        assertEquals("device-1", headers.getString("unique-device-id"));
        assertEquals("android", headers.getString("channel"));
        assertEquals("web-1", headers.getString("loyalty-web-id"));
        assertEquals("signature-1", headers.getString("loyalty-signature"));

        assertEquals("[\"m-cafe\",\"m-bakery\"]", result(api.getMerchants(APP,
                body("shops", new JSONObject().put("action", "merchants").put("areas", new JSONArray().put("center"))),
                "2026-12-12", "org.example.app", "device-1", "android", "web-1", "signature-1"), "uuid"));
        // The last argument is a bearer token; StubServer's /oauth calls look up the user by the
        // Authorization header and answer from that user's lists.
        assertEquals("[\"C-100\",\"C-101\"]", result(api.getUserCoupons(APP,
                body("coupon", new JSONObject().put("action", "user_coupons")),
                "2026-12-12", "org.example.app", "device-1", "android", "web-1", "signature-1", "Bearer token-alice"), "coupon"));
        assertEquals("[\"U-200\"]", result(api.getUnifiedCoupons(APP,
                body("coupon", new JSONObject().put("action", "unified_coupons")),
                "2026-12-12", "org.example.app", "device-1", "android", "web-1", "signature-1", "Bearer token-alice"), "coupon"));

        // Expects 401, which StubServer gives when no user's access_token matches the Bearer
        // value.
        assertEquals(401, api.getUserCoupons(APP, body("coupon", new JSONObject().put("action", "user_coupons")),
                "2026-12-12", "org.example.app", "device-1", "android", "web-1", "signature-1", "Bearer expired").execute().code());
    }

    @Test
    public void theSharingHistoryHoldsTheRequestedTypeOnly() throws Exception {
        // A type of gift is expected to keep only the gift item. An exclude filter of gift alone
        // is expected to keep the others, C-090 and C-092.
        JSONObject request = new WarplySharingHistoryRequest().setType("gift").setExcludeFilter("supermarket").toJson();
        assertEquals("[\"C-091\"]", result(api.getUserCoupons(APP, body("coupon", request),
                "2026-12-12", "org.example.app", "device-1", "android", "web-1", "signature-1", "Bearer token-alice"), "coupon"));

        request = new WarplySharingHistoryRequest().setExcludeFilter("gift").toJson();
        assertEquals("[\"C-090\",\"C-092\"]", result(api.getUserCoupons(APP, body("coupon", request),
                "2026-12-12", "org.example.app", "device-1", "android", "web-1", "signature-1", "Bearer token-alice"), "coupon"));
    }
}
