package ly.warp.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import ly.warp.sdk.R;

/**
 * The host app's settings, read from the {@code <meta-data>} of its manifest's application:
 * ly.warp.sdk.APP_UUID, ly.warp.sdk.BASE_URL (the server, e.g. https://host:port, no trailing
 * slash), ly.warp.sdk.PROGRESS_COLOR (a colour value), ly.warp.sdk.PROGRESS_DRAWABLE (a drawable
 * resource) and ly.warp.sdk.DEVELOPMENT_MODE (true or false).
 */
public class WarplyProperty {

    private static final String PREFIX = "ly.warp.sdk.";

    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data or an unknown package reads as an empty bundle, so each getter
            // falls back to its default.
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    public static String getAppUuid(Context context) {
        // Null when the manifest sets none.
        return getMetaData(context).getString(PREFIX + "APP_UUID");
    }

    public static String getBaseUrl(Context context) {
        return getMetaData(context).getString(PREFIX + "BASE_URL");
    }

    public static boolean isInDevelopmentMode(Context context) {
        // False when unset or not a boolean.
        return getMetaData(context).getBoolean(PREFIX + "DEVELOPMENT_MODE");
    }

    public static int getProgressColor(Context context) {
        // A literal colour in the manifest arrives as an int. The library's colour is the
        // fallback.
        return getMetaData(context).getInt(PREFIX + "PROGRESS_COLOR", context.getColor(R.color.warp_progress));
    }

    /**
     * The logo shown while a page loads; the library's placeholder when the host sets none.
     */
    public static Drawable getProgressDrawable(Context context) {
        // Read as a resource id, so the manifest entry needs android:resource, not android:value.
        return context.getDrawable(getMetaData(context).getInt(PREFIX + "PROGRESS_DRAWABLE", R.drawable.warp_logo));
    }
}
