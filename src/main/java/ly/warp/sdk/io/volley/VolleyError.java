package ly.warp.sdk.io.volley;

/**
 * A failed request; networkResponse is null when no HTTP answer arrived.
 */
public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response, Throwable cause) {
        // The message comes from the cause's toString, or is null without one.
        super(cause);
        networkResponse = response;
    }
}
