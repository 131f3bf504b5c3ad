package ly.warp.sdk.activities;

import android.app.Activity;

/**
 * Base of the library's screens.
 */
public class WarpBaseActivity extends Activity {
}
