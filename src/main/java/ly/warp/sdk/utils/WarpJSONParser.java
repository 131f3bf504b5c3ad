package ly.warp.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WarpJSONParser {

    /**
     * An object holding the one pair; a null value leaves it empty.
     */
    public static JSONObject createJSONObjectFromString(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            // putOpt skips the pair when the key or value is null, leaving the object empty.
            object.putOpt(key, value);
        } catch (JSONException e) {
            WarpUtils.warn("[WARP Trace] Failed creating JSON object", e);
        }
        return object;
    }
}
