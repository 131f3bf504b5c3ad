/*
 * Setters return this so calls chain; toJson wraps action, counter and date in a "pacing" object.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The steps counted since the last upload and the date they were counted at.
 */
public class PacingCalculateRequest {

    private int mCounter;
    private String mDate;

    public PacingCalculateRequest setCounter(int counter) {
        mCounter = counter;
        return this;
    }

    public PacingCalculateRequest setDate(String date) {
        mDate = date;
        return this;
    }

    public JSONObject toJson() {
        JSONObject pacing = new JSONObject();
        try {
            pacing.putOpt("action", "add_steps");
            pacing.putOpt("counter", mCounter);
            pacing.putOpt("date", mDate);
            // Example: setCounter(120).setDate(d).toJson() gives
            // {"pacing":{"action":"add_steps","counter":120,"date":d}}; putOpt omits date when it
            // is null.
            return new JSONObject().put("pacing", pacing);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }
        // Reached only when building throws; the inner object is then returned without its
        // "pacing" wrapper.
        return pacing;
    }
}
