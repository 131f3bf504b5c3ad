/*
 * logEvent builds a JSON event from its type, the current time in milliseconds and optional data,
 * then appends its text to the database queue. logUserEngagedPush takes the context saved by
 * Warply.getInitializer, so it needs that call first.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Queues analytics events in the library's database; WarplyManager.sendEvents sends them.
 */
public class WarplyAnalyticsManager {

    public static void logUserEngagedPush(JSONObject data) {
        logEvent(Warply.getWarplyContext(), "user_engaged_push", data);
    }

    public static void logEvent(Context context, String type, JSONObject data) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("time", System.currentTimeMillis());
            // putOpt skips a null data; for example, logEvent(ctx, "campaign_coupon", null) stores
            // {"type":"campaign_coupon","time":...} with no data key.
            event.putOpt("data", data);
        } catch (JSONException e) {
            WarpUtils.warn("[WARP Trace] Failed creating event JSON", e);
        }
        WarplyDBHelper.getInstance(context).addEvent(event.toString());
    }
}
