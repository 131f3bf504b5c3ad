/*
 * Turns HTTP library callbacks into CallbackReceiver success or failure calls that carry a JSON
 * object or an integer code. Failed requests become negative codes or the HTTP status. A non-null
 * JSON reply first has its "context" block written to device settings through WarpUtils, then is
 * logged and classified by a fixed order of key checks.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.volley.NoConnectionError;
import ly.warp.sdk.io.volley.ParseError;
import ly.warp.sdk.io.volley.Response;
import ly.warp.sdk.io.volley.ServerError;
import ly.warp.sdk.io.volley.TimeoutError;
import ly.warp.sdk.io.volley.VolleyError;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;

import org.json.JSONObject;

public class VolleyTransformer implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final CallbackReceiver<JSONObject> mListener;
    private static final String WARPLY_STATUS = "status";

    public VolleyTransformer(CallbackReceiver<JSONObject> listener) {
        mListener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mListener == null) return;

        // Checks run in this order and the first match wins: no connection gives -1, parse -2,
        // server error the HTTP status or -3 when there is no response, timeout -5, and anything
        // else the HTTP status or -6; for example, a ServerError carrying a 503 response reports
        // 503.
        int errorCode = error instanceof NoConnectionError ? -1 :
                      error instanceof ParseError ? -2 :
                        error instanceof ServerError ? (error.networkResponse==null ? -3 : error.networkResponse.statusCode) :
                          error instanceof TimeoutError ? -5 :
                            (error.networkResponse==null ? -6 : error.networkResponse.statusCode);

        // The early return above means errors are not even logged when no receiver is set.
        WarpUtils.warn("[WARP Trace] Warply Connection Error: " + errorCode, error);

        mListener.onFailure(errorCode);
    }

    @Override
    public void onResponse(JSONObject jObject) {
        // WarpContext response data
        if (jObject != null && jObject.optJSONObject("context") != null) {
            if (jObject.optJSONObject("context").optJSONObject("device_status") != null) {
                // The opt getters store defaults for missing keys, false for booleans and an empty
                // string for strings, so a device_status without device_id stores "".
                WarpUtils.setIsWarped(Warply.getWarplyContext(),jObject.optJSONObject("context").optJSONObject("device_status").optBoolean("warped"));
                WarpUtils.setDeviceId(Warply.getWarplyContext(),jObject.optJSONObject("context").optJSONObject("device_status").optString("device_id"));
                WarpUtils.setIsDeviceIdSaved(Warply.getWarplyContext(),(jObject.optJSONObject("context").optJSONObject("device_status").optBoolean("device_id_saved")));

                //App data
                if (jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("application_info") != null) {
                    WarpUtils.setAppDataObject(Warply.getWarplyContext(),jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("application_info"));

                    WarpUtils.setSDKVersion(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("application_info").optString("sdk_version"));
                    WarpUtils.setAppVersion(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("application_info").optString("app_version"));
                }
                //Device data
                if (jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("device_info") != null) {
                    WarpUtils.setDeviceInfoObject(Warply.getWarplyContext(),jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("device_info"));

                    WarpUtils.setOSVersion(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("device_info").optString("os_version"));
                    WarpUtils.setDeviceBrand(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("device_info").optString("manufacturer"));
                    WarpUtils.setCarrierName(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("device_status").optJSONObject("device_info").optString("carrier_name"));
                }
            }

            if (jObject.optJSONObject("context").optJSONObject("application_data") != null) {
                WarpUtils.setIsAPPDATAENABLED(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("application_data").optBoolean("APPLICATION_DATA_ENABLED"));
                WarpUtils.setIsDEVICEINFOENABLED(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("application_data").optBoolean("DEVICE_INFO_ENABLED"));
                // Unlike the two flags above, which become false when absent, lifecycle analytics
                // defaults to true when the key is missing.
                WarpUtils.setIsLIFECYCLEANALYTICSENABLED(Warply.getWarplyContext(), jObject.optJSONObject("context").optJSONObject("application_data").optBoolean("LIFECYCLE_ANALYTICS_ENABLED", true));
            }
        }

        // Context data is stored above this check, so it is saved even when no receiver takes the
        // result.
        if (mListener == null) return;

        WarpUtils.log("**************** WARPLY Response *****************");
        WarpUtils.verbose("[WARP Trace] HTTP Web Id: " + WarpUtils.getWebId(Warply.INSTANCE.mContext));
        WarpUtils.verbose("[WARP Trace] HTTP API Key: " + WarplyProperty.getAppUuid(Warply.INSTANCE.mContext));

        if (jObject != null) {
            try {
                WarpUtils.log("[WARP Trace] Response: ");
                // Long replies are logged in 1000-character slices, so a 2500-character reply logs
                // 0–1000, 1000–2000 and 2000–2500; shorter replies are pretty-printed with a
                // two-space indent.
                if (jObject.toString().length() > 1000) {
                    for (int i = 0; i < jObject.toString().length(); i += 1000) {
                        if (i + 1000 < jObject.toString().length()) {
                            WarpUtils.log(jObject.toString().substring(i, i + 1000));
                        } else {
                            WarpUtils.log(jObject.toString().substring(i, jObject.toString().length()));
                        }
                    }
                } else {
                    WarpUtils.log("[WARP Trace] Request: " + jObject.toString(2));
                }
            } catch (Exception e) {

                // A conversion failure only logs a warning; the reply is still classified below.
                WarpUtils.warn("[WARP Trace] Failed conversting JSON to string", e);
            }

            WarpUtils.log("*************************************************");
            // The first matching rule reports and returns. A nested result with status "accepted"
            // succeeds, and so does a top-level status 7 paired with a result status "rejected";
            // any other result object falls through.
            if(jObject.has("result")){
                JSONObject result = jObject.optJSONObject("result");
                if(result != null ){
                    if (jObject.has(WARPLY_STATUS) && jObject.optInt(WARPLY_STATUS) == 7
                        && result.has(WARPLY_STATUS) && result.optString(WARPLY_STATUS).equals("rejected")) {
                        mListener.onSuccess(jObject);
                        return;
                    } else if(result.has(WARPLY_STATUS) && result.optString(WARPLY_STATUS).equals("accepted")){
                        mListener.onSuccess(jObject);
                        return;
                    }

                }
            }
            if(jObject.has("code")){
                mListener.onSuccess(jObject);
                return;
            }

            if(jObject.has("token_type")){
                mListener.onSuccess(jObject);
                return;
            }

            // With "tokens" present, the integer "result" decides: 1 succeeds, and any other
            // value, including 0 when the key is missing, becomes the failure code.
            if(jObject.has("tokens")){
                if(jObject.optInt("result") == 1) {
                    mListener.onSuccess(jObject);
                } else {
                    mListener.onFailure(jObject.optInt("result"));
                }
                return;
            }

            // optInt yields 0 when "status" is absent, so {} ends in onFailure(0) while
            // {"status":1} succeeds.
            int status = jObject.optInt(WARPLY_STATUS);

            // Statuses 2, 3 and 4 count as success like 1; 9 first clears the stored web id when
            // Warply.isInitialized() is true, then fails.
            if ((status == 2 || status == 3 || status == 4)) {
                mListener.onSuccess(jObject);
            } else if (status == 9) {
                // Invalid web id: reset it before reporting the failure
                if (Warply.isInitialized())
                    Warply.resetWarplyWebId();

                WarpUtils.log("************* WARPLY Request Error ********************");
                WarpUtils.log("[WARP Trace] Warply Request Error: " + status);
                WarpUtils.log("*******************************************************");

                mListener.onFailure(status);
            } else if (status != 1) {
                WarpUtils.log("************* WARPLY Request Error ********************");
                WarpUtils.log("[WARP Trace] Warply Request Error: " + status);
                WarpUtils.log("*******************************************************");

                mListener.onFailure(status);
            } else {
                mListener.onSuccess(jObject);
            }
        } else {
            // A null reply is passed on as success with a null argument, so receivers must handle
            // null.
            mListener.onSuccess(jObject);
        }
    }
}
