/*
 * Holds just the HTTP status code of an answered request.
 */
package ly.warp.sdk.io.volley;

public class NetworkResponse {

    public final int statusCode;

    public NetworkResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
