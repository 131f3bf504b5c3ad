/*
 * requestPermissions keeps only the permissions not yet granted. It either asks the system for
 * them with request code 3000 or, when none is missing, calls the listener at once. The system's
 * answer goes to the Activity's onRequestPermissionsResult and never to this class, so the
 * Activity matches PERMISSIONS_REQUEST_CODE there to handle it.
 */
package ly.warp.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks an Activity for the permissions that are not granted yet.
 */
public class PermissionsUtil {

    public static final int PERMISSIONS_REQUEST_CODE = 3000;

    public interface PermissionsRequestListener {
        void onPermissionsGranted();
    }

    private final Activity mActivity;
    private final PermissionsRequestListener mListener;
    private final String[] mPermissions;

    /**
     * The listener, when given, hears at once when every permission is granted already.
     */
    public PermissionsUtil(Activity activity, PermissionsRequestListener listener, String... permissions) {
        mActivity = activity;
        mListener = listener;
        mPermissions = permissions;
    }

    public void requestPermissions() {
        List<String> missing = new ArrayList<>();
        // Example: with CAMERA granted and ACCESS_FINE_LOCATION not, only the location permission
        // is requested.
        for (String permission : mPermissions) {
            if (!hasPermission(mActivity, permission))
                missing.add(permission);
        }
        // With no permissions given, missing stays empty and the listener is called directly.
        if (!missing.isEmpty())
            mActivity.requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        else if (mListener != null)
            mListener.onPermissionsGranted();
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
