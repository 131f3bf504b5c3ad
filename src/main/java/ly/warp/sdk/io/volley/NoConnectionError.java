/*
 * A VolleyError with a null network response, wrapping only its cause.
 */
package ly.warp.sdk.io.volley;

public class NoConnectionError extends VolleyError {

    public NoConnectionError(Throwable cause) {
        super(null, cause);
    }
}
