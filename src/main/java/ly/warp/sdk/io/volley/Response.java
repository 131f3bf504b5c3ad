package ly.warp.sdk.io.volley;

/**
 * The callbacks through which a request hands on its parsed body or its error.
 */
public class Response {

    /**
     * Receives the parsed body of a successful request.
     */
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
