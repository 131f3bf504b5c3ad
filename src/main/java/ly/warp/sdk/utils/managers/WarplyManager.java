/*
 * Sends the library's JSON POST requests with one shared OkHttp client and turns each outcome into
 * a VolleyTransformer call. setPacingDetails runs post on a single background thread and relays
 * its answer to the main thread. sendEvents calls post on the caller's own thread and reads the
 * outcome once post returns. post builds the URL from the configured base URL, maps HTTP statuses
 * and exceptions to Volley error types, and reports success only after the response is closed.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.VolleyTransformer;
import ly.warp.sdk.io.models.LoyaltySDKSessionExpiredEventModel;
import ly.warp.sdk.io.request.PacingCalculateRequest;
import ly.warp.sdk.io.volley.NetworkResponse;
import ly.warp.sdk.io.volley.NoConnectionError;
import ly.warp.sdk.io.volley.ParseError;
import ly.warp.sdk.io.volley.ServerError;
import ly.warp.sdk.io.volley.TimeoutError;
import ly.warp.sdk.io.volley.VolleyError;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The library's requests to the server set by WarplyProperty's base URL; each outcome is judged
 * by VolleyTransformer.
 */
public class WarplyManager {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * One worker thread, so pacing uploads run one at a time in the order they were queued;
     * TestHost.flushRequests depends on this order to know that earlier uploads were answered.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Uploads the steps as the signed-in user; the receiver is called on the main thread. A
     * refused token (HTTP 401) also posts a LoyaltySDKSessionExpiredEventModel for the host app.
     */
    public static void setPacingDetails(final PacingCalculateRequest request, final CallbackReceiver<JSONObject> receiver) {
        final Context context = Warply.getWarplyContext();
        // The token is read here, on the caller's thread, when the upload is queued, so a sign-in
        // stored after this call does not change this request.
        final String accessToken = WarplyDBHelper.getInstance(context).getAuthValue("access_token");
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // With app UUID "test-app" the path is /oauth/test-app/context, appended to the base URL
        // inside post.
        EXECUTOR.execute(() -> post(context, "/oauth/" + WarplyProperty.getAppUuid(context) + "/context",
                request.toJson(), accessToken, new CallbackReceiver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        mainHandler.post(() -> receiver.onSuccess(result));
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // The expiry event goes out on the background thread before the receiver
                        // is scheduled, so EventBus subscribers with the default thread mode hear
                        // it on that thread.
                        if (errorCode == 401)
                            EventBus.getDefault().post(new LoyaltySDKSessionExpiredEventModel());
                        mainHandler.post(() -> receiver.onFailure(errorCode));
                    }
                }));
    }

    /**
     * Sends the queued analytics events and removes them once the server accepts them. Blocks;
     * false when they stay queued.
     */
    public static boolean sendEvents(Context context) {
        final WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        final List<Long> ids = new ArrayList<>();
        // getEvents fills ids with the row ids of the events it returns; an empty list means
        // nothing is queued, and then no request is made.
        JSONArray events = db.getEvents(ids);
        if (ids.isEmpty())
            return true;

        JSONObject body = new JSONObject();
        // A JSONException here is only logged, and the request is still sent with whatever fields
        // were put.
        try {
            body.put("web_id", WarpUtils.getWebId(context));
            body.put("events", events);
        } catch (JSONException e) {
            WarpUtils.warn("[WARP Trace] Failed creating events JSON", e);
        }

        // A one-element array because the anonymous receiver can only write to an effectively
        // final local; reading it on return works because post calls the receiver before it
        // returns.
        final boolean[] accepted = {false};
        post(context, "/api/async/analytics/" + WarplyProperty.getAppUuid(context) + "/", body, null,
                new CallbackReceiver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Only the ids read above are deleted, so events queued while the request
                        // was in flight stay for the next send.
                        db.deleteEvents(ids);
                        accepted[0] = true;
                    }

                    @Override
                    public void onFailure(int errorCode) {
                    }
                });
        return accepted[0];
    }

    /**
     * Posts the body on the calling thread and hands the parsed answer, or the matching error, to
     * VolleyTransformer, which calls the receiver. The access token, when given, goes as Bearer.
     */
    public static void post(Context context, String path, JSONObject body, String accessToken,
                            CallbackReceiver<JSONObject> receiver) {
        VolleyTransformer transformer = new VolleyTransformer(receiver);
        Request.Builder request = new Request.Builder()
                .url(WarplyProperty.getBaseUrl(context) + path)
                .post(RequestBody.create(body.toString(), JSON));
        // With a null token no Authorization header is sent, as for the analytics upload above.
        if (accessToken != null)
            request.header("Authorization", "Bearer " + accessToken);

        JSONObject answer;
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            // The body is read before the status check, and try-with-resources closes the response
            // on every path, including the early returns.
            String text = response.body().string();
            if (!response.isSuccessful()) {
                NetworkResponse networkResponse = new NetworkResponse(response.code());
                // Statuses of 500 and up become ServerError; any other failed status, such as 401
                // or 404, becomes a plain VolleyError. Both carry the status code.
                transformer.onErrorResponse(response.code() >= 500 ? new ServerError(networkResponse)
                        : new VolleyError(networkResponse, null));
                return;
            }
            // A successful response whose text isn't a JSON object, such as an empty body, ends in
            // ParseError below.
            answer = new JSONObject(text);
        } catch (JSONException e) {
            transformer.onErrorResponse(new ParseError(e));
            return;
        } catch (SocketTimeoutException e) {
            transformer.onErrorResponse(new TimeoutError(e));
            return;
        } catch (IOException e) {
            transformer.onErrorResponse(new NoConnectionError(e));
            return;
        }
        // Called outside the try, so an exception thrown by the receiver is not mistaken for a
        // parse or network error.
        transformer.onResponse(answer);
    }
}
