/*
 * Checks how VolleyTransformer maps JSON answers and Volley errors onto a CallbackReceiver. Each
 * onSuccess is recorded as the string "success" and each onFailure as its integer code, all in one
 * shared list. The answer and error helpers clear that list, push one input through the
 * transformer and return the first outcome. A StubServer is started through TestHost before each
 * test and stopped after it. One test posts through WarplyManager to that server, and another
 * checks which parts of an answer's context land in SharedPreferences.
 */
package ly.warp.sdk.io.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.volley.NetworkResponse;
import ly.warp.sdk.io.volley.NoConnectionError;
import ly.warp.sdk.io.volley.ParseError;
import ly.warp.sdk.io.volley.TimeoutError;
import ly.warp.sdk.io.volley.VolleyError;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VolleyTransformerTest {

    private static final String SUCCESS = "success";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list and the transformer bound to it start
     * empty every time. assertEquals can tell a code from SUCCESS because one is a boxed Integer
     * and the other a String.
     */
    private final List<Object> outcomes = new ArrayList<>();
    private final CallbackReceiver<JSONObject> receiver = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
            outcomes.add(SUCCESS);
        }

        @Override
        public void onFailure(int errorCode) {
            outcomes.add(errorCode);
        }
    };
    private final VolleyTransformer transformer = new VolleyTransformer(receiver);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object answer(String json) throws Exception {
        outcomes.clear();
        transformer.onResponse(new JSONObject(json));
        // If no callback fired, get(0) throws IndexOutOfBoundsException and the test fails; any
        // later callbacks are ignored.
        return outcomes.get(0);
    }

    private Object error(VolleyError error) {
        outcomes.clear();
        transformer.onErrorResponse(error);
        return outcomes.get(0);
    }

    @Test
    public void theStatusDecides() throws Exception {
        assertEquals(SUCCESS, answer("{\"status\":1}"));
        assertEquals(SUCCESS, answer("{\"status\":2}"));
        // Statuses 1 and 2 are expected to succeed, and other statuses such as 5 and 9 to fail
        // with the status itself as the code.
        assertEquals(5, answer("{\"status\":5}"));

        // StubServer sends status 9 for an unregistered web id; the test expects that answer also
        // to leave the stored web id empty.
        assertEquals(9, answer("{\"status\":9}"));
        assertEquals("", WarpUtils.getWebId(context));
    }

    @Test
    public void resultsCodesAndTokensSucceedWhateverTheStatus() throws Exception {
        // A result object, a code or a token_type field makes the answer succeed even with status
        // 7 or 0, whatever a nested result status says.
        assertEquals(SUCCESS, answer("{\"status\":7,\"result\":{\"status\":\"rejected\"}}"));
        assertEquals(SUCCESS, answer("{\"status\":0,\"result\":{\"status\":\"accepted\"}}"));
        assertEquals(SUCCESS, answer("{\"status\":0,\"code\":\"abc\"}"));
        assertEquals(SUCCESS, answer("{\"status\":0,\"token_type\":\"Bearer\"}"));
        // With tokens present, the result field decides: 1 succeeds, and 0 fails with code 0.
        assertEquals(SUCCESS, answer("{\"tokens\":{},\"result\":1}"));
        assertEquals(0, answer("{\"tokens\":{},\"result\":0}"));
    }

    @Test
    public void errorsGiveTheirCodes() {
        // Errors without a response map to a fixed negative code per error class; with a
        // NetworkResponse, its HTTP status is passed on.
        assertEquals(-1, error(new NoConnectionError(null)));
        assertEquals(-2, error(new ParseError(null)));
        assertEquals(-5, error(new TimeoutError(null)));
        assertEquals(404, error(new VolleyError(new NetworkResponse(404), null)));
    }

    @Test
    public void theServersFailuresReachTheReceiverAsCodes() throws Exception {
        // StubServer answers this unknown path with 404 and /api/session/ paths with an HTML page,
        // which the test expects as -2. After stop, the same call can't connect and should give
        // -1. The list is read right after the posts, so all three callbacks must have arrived by
        // then, in call order.
        WarplyManager.post(context, "/no/such/call", new JSONObject(), null, receiver);
        WarplyManager.post(context, "/api/session/abc", new JSONObject(), null, receiver);
        server.stop();
        WarplyManager.post(context, "/api/session/abc", new JSONObject(), null, receiver);
        assertEquals(List.of(404, -2, -1), outcomes);
    }

    @Test
    public void theResponseContextIsStored() throws Exception {
        // Some keys are renamed when stored: warped becomes is_warped and manufacturer becomes
        // device_brand, while device_info is also kept whole as a JSON string.
        answer("{\"status\":1,\"context\":{"
                + "\"device_status\":{\"warped\":true,\"device_id\":\"d-1\",\"device_id_saved\":true,"
                + "\"application_info\":{\"sdk_version\":\"4.5\",\"app_version\":\"2.0\"},"
                + "\"device_info\":{\"os_version\":\"15\",\"manufacturer\":\"Acme\",\"carrier_name\":\"Net\"}},"
                + "\"application_data\":{\"APPLICATION_DATA_ENABLED\":true}}}");

        SharedPreferences stored = context.getSharedPreferences("ly.warp.sdk.preferences", Context.MODE_PRIVATE);
        assertTrue(stored.getBoolean("is_warped", false));
        assertEquals("d-1", stored.getString("device_id", null));
        assertTrue(stored.getBoolean("device_id_saved", false));
        assertEquals("4.5", stored.getString("sdk_version", null));
        assertEquals("2.0", stored.getString("app_version", null));
        assertEquals("15", stored.getString("os_version", null));
        assertEquals("Acme", stored.getString("device_brand", null));
        assertEquals("Net", stored.getString("carrier_name", null));
        assertEquals("Acme", new JSONObject(stored.getString("device_info", null)).getString("manufacturer"));
        assertTrue(stored.getBoolean("APPLICATION_DATA_ENABLED", false));
        // APPLICATION_DATA_ENABLED being true is expected to make getIsLIFECYCLEANALYTICSENABLED
        // true as well.
        assertTrue(WarpUtils.getIsLIFECYCLEANALYTICSENABLED(context));
    }
}
