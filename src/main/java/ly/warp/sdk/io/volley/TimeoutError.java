/*
 * Wraps a cause; its networkResponse is always null.
 */
package ly.warp.sdk.io.volley;

public class TimeoutError extends VolleyError {

    public TimeoutError(Throwable cause) {
        super(null, cause);
    }
}
