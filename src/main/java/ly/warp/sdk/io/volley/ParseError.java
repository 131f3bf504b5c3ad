/*
 * Carries its cause; networkResponse stays null for this error.
 */
package ly.warp.sdk.io.volley;

public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(null, cause);
    }
}
