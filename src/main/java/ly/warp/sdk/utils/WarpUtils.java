/*
 * Every stored value lives in one private SharedPreferences file under a fixed key and is read
 * with a default when absent. The defaults are "" for the web id, api key and device token, false
 * for trackers, true for lifecycle analytics, 0 for steps and "{}" for web view parameters.
 * Setters commit with apply, so later reads see the new value at once while the disk write runs in
 * the background. Logging goes to Logcat under the tag WARP at info, warning or verbose level. The
 * animation helpers build framework Animation and Drawable objects.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging, the library's stored values and the screen's animations.
 */
public class WarpUtils {

    private static final String TAG = "WARP";
    static final String PREFERENCES_NAME = "ly.warp.sdk.preferences";

    /**
     * Package-private so WarplyPreferences reads and clears the same file.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    //region Logging

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message, Throwable throwable) {
        Log.i(TAG, message, throwable);
    }

    public static void warn(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    //endregion

    //region Device registration

    public static String getWebId(Context context) {
        // Warply.init tests this with isEmpty, so the "" default means the device is not
        // registered yet.
        return getPreferences(context).getString("web_id", "");
    }

    public static void setWebId(Context context, String webId) {
        getPreferences(context).edit().putString("web_id", webId).apply();
    }

    public static String getApiKey(Context context) {
        return getPreferences(context).getString("api_key", "");
    }

    public static void setApiKey(Context context, String apiKey) {
        getPreferences(context).edit().putString("api_key", apiKey).apply();
    }

    public static String getDeviceToken(Context context) {
        return getPreferences(context).getString("device_token", "");
    }

    public static void setDeviceToken(Context context, String token) {
        getPreferences(context).edit().putString("device_token", token).apply();
    }

    /**
     * Asks Firebase Messaging for the push token; blocks, so it is not called on the main thread.
     * Null when no token can be had.
     */
    public static String getRegistrationGCM(Context context) {
        try {
            // Tasks.await waits with no timeout for the Firebase task; a failed task or an
            // interrupted wait throws and is turned into null.
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            warn("[WARP Trace] Push token unavailable", e);
            return null;
        }
    }

    public static boolean getTrackersEnabled(Context context) {
        // Descriptors stay off until the host calls setTrackersEnabled(context, true).
        return getPreferences(context).getBoolean("trackers_enabled", false);
    }

    /**
     * The host app's switch that allows device descriptors in the device information.
     */
    public static void setTrackersEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("trackers_enabled", enabled).apply();
    }

    //endregion

    //region Server context

    public static void setIsWarped(Context context, boolean isWarped) {
        getPreferences(context).edit().putBoolean("is_warped", isWarped).apply();
    }

    public static void setDeviceId(Context context, String deviceId) {
        getPreferences(context).edit().putString("device_id", deviceId).apply();
    }

    public static void setIsDeviceIdSaved(Context context, boolean saved) {
        getPreferences(context).edit().putBoolean("device_id_saved", saved).apply();
    }

    public static void setAppDataObject(Context context, JSONObject appData) {
        // Stored as JSON text under application_info; the object itself is not kept.
        getPreferences(context).edit().putString("application_info", appData.toString()).apply();
    }

    public static void setSDKVersion(Context context, String version) {
        getPreferences(context).edit().putString("sdk_version", version).apply();
    }

    public static void setAppVersion(Context context, String version) {
        getPreferences(context).edit().putString("app_version", version).apply();
    }

    public static void setDeviceInfoObject(Context context, JSONObject deviceInfo) {
        getPreferences(context).edit().putString("device_info", deviceInfo.toString()).apply();
    }

    public static void setOSVersion(Context context, String version) {
        getPreferences(context).edit().putString("os_version", version).apply();
    }

    public static void setDeviceBrand(Context context, String brand) {
        getPreferences(context).edit().putString("device_brand", brand).apply();
    }

    public static void setCarrierName(Context context, String carrier) {
        getPreferences(context).edit().putString("carrier_name", carrier).apply();
    }

    public static void setIsAPPDATAENABLED(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("APPLICATION_DATA_ENABLED", enabled).apply();
    }

    public static void setIsDEVICEINFOENABLED(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("DEVICE_INFO_ENABLED", enabled).apply();
    }

    public static boolean getIsLIFECYCLEANALYTICSENABLED(Context context) {
        // Unlike the other flags here, this one defaults to true, so lifecycle analytics run
        // unless switched off.
        return getPreferences(context).getBoolean("LIFECYCLE_ANALYTICS_ENABLED", true);
    }

    public static void setIsLIFECYCLEANALYTICSENABLED(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("LIFECYCLE_ANALYTICS_ENABLED", enabled).apply();
    }

    //endregion

    //region Web view and steps

    public static JSONObject getWebviewParams(Context context) {
        try {
            // With nothing stored, the "{}" default parses to an empty object; stored text that
            // fails to parse also yields an empty object.
            return new JSONObject(getPreferences(context).getString("webview_params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void setWebviewParams(Context context, JSONObject params) {
        getPreferences(context).edit().putString("webview_params", params.toString()).apply();
    }

    public static int getStepsCounter(Context context) {
        return getPreferences(context).getInt("steps_counter", 0);
    }

    public static void setStepsCounter(Context context, int steps) {
        getPreferences(context).edit().putInt("steps_counter", steps).apply();
    }

    //endregion

    //region Animations

    public static Animation getPulseAnimation() {
        // Grows the view from full size to 120% about its centre, since both pivots are half the
        // view's own size.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(600);
        // REVERSE with INFINITE repeats makes each 600 ms grow be followed by a 600 ms shrink,
        // looping until the animation is cleared.
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        return pulse;
    }

    public static Drawable getHorizontalProgressDrawable(int color) {
        // Layer 0 is a transparent track and layer 1 the colour clipped horizontally from the
        // start edge. The clip's level, 0 to 10000, sets how much shows; for example, level 2500
        // shows the first quarter.
        LayerDrawable bar = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT),
                new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL)});
        // These ids let a ProgressBar find the track and the layer whose level it sets from its
        // progress.
        bar.setId(0, android.R.id.background);
        bar.setId(1, android.R.id.progress);
        return bar;
    }

    /**
     * Sets the visibility at once and fades the view in or out over it.
     */
    public static void animateVisibility(View view, int visibility) {
        // Returns early when the view is already in that state, so no fade restarts.
        if (view.getVisibility() == visibility)
            return;
        // VISIBLE fades alpha from 0 to 1; INVISIBLE or GONE fades from 1 to 0, each over 300 ms.
        AlphaAnimation fade = visibility == View.VISIBLE ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        view.startAnimation(fade);
        view.setVisibility(visibility);
    }

    //endregion
}
