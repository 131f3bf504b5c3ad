package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences, which WarpUtils keeps too.
 */
public class WarplyPreferences {

    /**
     * Each cached inbox stores the time it was fetched under a key with this prefix.
     */
    public static final String KEY_INBOX_LAST_CACHED_TIMESTAMP = "inbox_last_cached_timestamp_";

    private final SharedPreferences mPreferences;

    public WarplyPreferences(Context context) {
        // The same file as WarpUtils, so each sees the other's writes.
        mPreferences = WarpUtils.getPreferences(context);
    }

    public void clearInboxLastCachedTimeStamps() {
        // Removals are batched in one editor and applied together after the loop.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(KEY_INBOX_LAST_CACHED_TIMESTAMP))
                editor.remove(key);
        }
        editor.apply();
    }
}
