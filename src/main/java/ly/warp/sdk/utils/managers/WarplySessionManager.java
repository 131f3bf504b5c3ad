/*
 * Turns the create, start and stop callbacks of an activity into analytics events named
 * activity_created, activity_started and activity_stopped. Each event carries the activity's class
 * name under "activity".
 */
package ly.warp.sdk.utils.managers;

import android.app.Activity;

import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Records the library screens' lifecycle as analytics events while the server allows it.
 */
public class WarplySessionManager {

    public static void onCreateActivity(Activity activity) {
        logLifecycle(activity, "activity_created");
    }

    public static void onStartActivity(Activity activity) {
        logLifecycle(activity, "activity_started");
    }

    public static void onStopActivity(Activity activity) {
        logLifecycle(activity, "activity_stopped");
    }

    private static void logLifecycle(Activity activity, String type) {
        // The flag is read on each callback, so clearing it stops recording from the next
        // lifecycle step on.
        if (WarpUtils.getIsLIFECYCLEANALYTICSENABLED(activity))
            WarplyAnalyticsManager.logEvent(activity, type,
                    WarpJSONParser.createJSONObjectFromString("activity", activity.getClass().getName()));
    }
}
