/*
 * A VolleyError keeping the HTTP response; it has no cause.
 */
package ly.warp.sdk.io.volley;

public class ServerError extends VolleyError {

    public ServerError(NetworkResponse response) {
        super(response, null);
    }
}
