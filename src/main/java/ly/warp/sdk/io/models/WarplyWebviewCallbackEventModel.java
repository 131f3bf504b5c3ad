package ly.warp.sdk.io.models;

/**
 * The answer to a page's permission request: the request code and "allow" or "deny".
 */
public class WarplyWebviewCallbackEventModel {

    private int requestId;
    /**
     * "allow" or "deny" here; the activity subclass uses "enabled" or "disabled".
     */
    private String responseCode;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
}
