/*
 * Gathers device, app and push-registration details into a JSONObject on a new background thread
 * and hands it to a SimpleCallbackReceiver. The two public collectors branch on whether Google
 * Play Services reports SUCCESS, which picks the "google" or "huawei" vendor tag, and add hardware
 * fields only when trackers are enabled. Both rely on getUniqueDeviceId, which hashes a string
 * built from Build fields, the serial and the Android ID. The rest are standalone helpers for the
 * advertising ID, display size and launchable installed packages, all reading through the Context
 * passed to the constructor.
 */
package ly.warp.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Warply Device Information Collector.
 */
public class WarplyDeviceInfoCollector {

    private final Context mContext;

    /**
     * The context is kept for every later lookup. The READ_PHONE_STATE request runs only when the
     * context is an Activity; with any other context nothing is requested, so getImei gives "-"
     * unless the permission was granted elsewhere.
     */
    public WarplyDeviceInfoCollector(Context context) {
        this.mContext = context;

        if(context instanceof Activity) {
            // Get pertinent permissions on context
            Activity activity = (Activity) context;
            new PermissionsUtil(activity, null, android.Manifest.permission.READ_PHONE_STATE)
                    .requestPermissions();
        }
    }

    /**
     * Each call starts its own thread, and the callback runs on that thread rather than the
     * caller's. onSuccess is called even after a JSONException, with whatever keys were added
     * before the failure.
     */
    public void collectToJson(final SimpleCallbackReceiver<JSONObject> callback) {
        final JSONObject jObj = new JSONObject();
        Thread asyncThread = new Thread(() -> {
            // A freshly created thread starts with its interrupt flag clear, so collection runs.
            // If the flag were set, the callback would get an empty object.
            if(!Thread.currentThread().isInterrupted()) {
                // The result only chooses the vendor string and the order of keys. The same fields
                // are collected in both branches.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
                        == ConnectionResult.SUCCESS) {
                    try {
                        // With trackers disabled, only registration_gcm, vendor and
                        // unique_device_id reach the JSON.
                        if (WarpUtils.getTrackersEnabled(mContext)) {
                            jObj.putOpt("platform", "android");
                            jObj.putOpt("manufacturer", getDeviceManufacturer());
                            jObj.putOpt("android_phone_model", getDeviceModel());
                            jObj.putOpt("os_version", getOsVersion());
                            jObj.putOpt("app_version", getAppVersion());
                        }
                        // This call can also store a device token as a side effect; see
                        // getRegistrationGCM.
                        jObj.putOpt("registration_gcm", getRegistrationGCM());
                        jObj.putOpt("vendor", "google");
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                    } catch (JSONException ex) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Device Info JSON", ex);
                        WarpUtils.log("*************************************************");
                    }
                } else {
                    try {
                        if (WarpUtils.getTrackersEnabled(mContext)) {
                            jObj.putOpt("platform", "android");
                            jObj.putOpt("manufacturer", getDeviceManufacturer());
                            jObj.putOpt("android_phone_model", getDeviceModel());
                            jObj.putOpt("os_version", getOsVersion());
                            jObj.putOpt("app_version", getAppVersion());
                        }
                        jObj.putOpt("vendor", "huawei");
                        jObj.putOpt("registration_gcm", getRegistrationGCM());
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                    } catch (JSONException ex) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Device Info JSON", ex);
                        WarpUtils.log("*************************************************");
                    }
                }
            }

            // Trigger callback
            callback.onSuccess(jObj);
            // This sets the interrupt flag on the worker thread itself just before its body ends.
            Thread.currentThread().interrupt();
        });
        asyncThread.start();

    }

    /**
     * Same flow and threading as collectToJson, but registration_gcm is never added, so no device
     * token is read or stored here.
     */
    public void getRegistrationParams(final SimpleCallbackReceiver<JSONObject> callback) {
        final JSONObject jObj = new JSONObject();
        Thread asyncThread =new Thread(() -> {
            if(!Thread.currentThread().isInterrupted()) {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
                        == ConnectionResult.SUCCESS) {
                    try {
                        if (WarpUtils.getTrackersEnabled(mContext)) {
                            jObj.putOpt("platform", "android");
                            jObj.putOpt("manufacturer", getDeviceManufacturer());
                            jObj.putOpt("android_phone_model", getDeviceModel());
                            jObj.putOpt("os_version", getOsVersion());
                            jObj.putOpt("app_version", getAppVersion());
                        }
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                        jObj.putOpt("vendor", "google");
                    } catch (JSONException ex) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Device Info JSON", ex);
                        WarpUtils.log("*************************************************");
                    }
                } else {
                    try {
                        if (WarpUtils.getTrackersEnabled(mContext)) {
                            jObj.putOpt("platform", "android");
                            jObj.putOpt("manufacturer", getDeviceManufacturer());
                            jObj.putOpt("android_phone_model", getDeviceModel());
                            jObj.putOpt("os_version", getOsVersion());
                            jObj.putOpt("app_version", getAppVersion());
                        }
                        jObj.putOpt("unique_device_id", getUniqueDeviceId());
                        jObj.putOpt("vendor", "huawei");
                    } catch (JSONException ex) {
                        WarpUtils.log("************* WARPLY Warning ********************");
                        WarpUtils.log("Problem when creating Registration Device Info JSON", ex);
                        WarpUtils.log("*************************************************");
                    }
                }
            }

            // Trigger callback
            callback.onSuccess(jObj);
            Thread.currentThread().interrupt();
        });
        asyncThread.start();

    }

    //region Private methods

    private String hashToString(int hashcode) {
        // Example: hashcode 255 gives "ff", paddingLength 6, padded "000000ff". The loop then
        // copies the characters back from right to left into the same order, so the result is
        // "000000ff". A negative hashcode already gives eight hex digits, so the padding length is
        // 0.
        String hexBinaryString = "";
        String hashCodeHexadecimal = Integer.toHexString(hashcode);
        int paddingLength = 8 - hashCodeHexadecimal.length();
        char [] array = new char[paddingLength];
        Arrays.fill(array, '0');
        hashCodeHexadecimal = new String(array) + hashCodeHexadecimal;
        int count = 0;
        for (int c = hashCodeHexadecimal.length() - 1; c >= 0; c--) {
            count++;
            hexBinaryString = hashCodeHexadecimal.substring(c, c + 1) + hexBinaryString;
            if (count == 4) {
                hexBinaryString = "" + hexBinaryString;
                count = 0;
            }
        }
        return hexBinaryString;
    }

    private String isInDevelopmentMode() {
        // Returns the text "true" or "false".
        return String.valueOf(WarplyProperty.isInDevelopmentMode(mContext));
    }

    private String getCarrierName() {
        TelephonyManager telephonyManager =
                ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));

        // Gives an empty string when the telephony service is not available.
        return telephonyManager != null? telephonyManager.getNetworkOperatorName() : "";
    }

    /**
     * A stored, non-empty device token is returned as is. Otherwise a fresh value is fetched and
     * stored, and the value returned comes from a second call to WarpUtils.getRegistrationGCM.
     */
    private String getRegistrationGCM() {
        if (!TextUtils.isEmpty(WarpUtils.getDeviceToken(mContext))) {
            return WarpUtils.getDeviceToken(mContext);
        } else {
            WarpUtils.setDeviceToken(mContext, WarpUtils.getRegistrationGCM(mContext));
            return WarpUtils.getRegistrationGCM(mContext);
        }
    }

    /**
     * Returns the manifest versionName, or "" when the package lookup fails.
     */
    private String getAppVersion() {
        try {
            PackageInfo pInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    private String getHardwareId() {
        // An absent or UNKNOWN serial becomes "", so the device-ID string gets no serial part.
        return Build.SERIAL != null && !Build.SERIAL.equals(Build.UNKNOWN) ? Build.SERIAL : "";
    }

    /**
     * Returns "-" when the permission is missing or when the lookup throws. A null
     * TelephonyManager throws inside the try and so also yields "-". A null from getDeviceId is
     * passed through unchanged.
     */
    private String getImei() {
        // If the permission is missing, return "-".
        if(!PermissionsUtil.hasPermission(mContext , android.Manifest.permission.READ_PHONE_STATE)){
            return "-";
        }

        // Check telephony service and get IMEI value.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.
                getSystemService(Context.TELEPHONY_SERVICE);

        try {
            @SuppressLint("HardwareIds") String deviceImei = telephonyManager.getDeviceId();
            return deviceImei;
        } catch (Exception ex) {
            if (WarpConstants.DEBUG)
                ex.printStackTrace();

            return "-";
        }
    }

    private String getAndroidDeviceId() {
        // Can be null, in which case string concatenation in getUniqueDeviceId appends "null".
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getBluetoothMac() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        String mac = "";
        // Stays "" without an adapter or without the BLUETOOTH permission.
        if(ba != null && PermissionsUtil.hasPermission(mContext, android.Manifest.permission.BLUETOOTH)){
            mac = ba.getAddress();
        }
        return mac;
    }

    //endregion

    // region Public methods

    @SuppressWarnings("deprecation")
    public String getUniqueDeviceId() {
        // Builds "35", then 13 single digits (each the length mod 10 of one Build field), then the
        // serial and Android ID. Example: BRAND "google" has length 6, giving digit 6. On SDK 21
        // and up the ABI digit uses the first SUPPORTED_ABIS entry instead of CPU_ABI.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        Build.SUPPORTED_ABIS[0].length() % 10 : (Build.CPU_ABI.length() % 10)) +
                (Build.DEVICE.length() % 10 ) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10 ) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10 ) +
                getHardwareId() + getAndroidDeviceId();

        // These platform-charset bytes are used only if SHA-256 or UTF-8 is unavailable. In that
        // case the Base64 output encodes the raw string instead of a digest.
        byte[] value = m_szDevIDShort.getBytes();
        try {
            value = MessageDigest.getInstance("SHA-256").digest(m_szDevIDShort.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }

        // A 32-byte SHA-256 digest encodes to 44 Base64 characters, with no line breaks because of
        // NO_WRAP.
        return Base64.encodeToString(value, Base64.NO_WRAP );
    }

    /**
     * If the Play Store package is installed and enabled, the Google advertising info is used.
     * Otherwise the Huawei AdvertisingIdClient is asked. A null info or an IOException gives "".
     */
    public String getAdvertisementId()
    {
        final String PLAY_STORE = "com.android.vending";
        PackageManager packageManager = mContext.getPackageManager();
        if (isPackageInstalled(PLAY_STORE, packageManager))
        {
            GoogleAdInfoClient.GoogleAdInfo adInfo = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
            return adInfo != null ? adInfo.getId() : "";
        } else
        {
            try
            {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                return info != null ? info.getId() : "";
            } catch (IOException ex) {
                /* Do Nothing */
            }
        }

        return "";
    }

    private String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    private String getDeviceModel() {
        // Example: MODEL "M1" with PRODUCT "p1" gives "M1 (p1)". With an empty PRODUCT, only the
        // model is returned.
        if (!TextUtils.isEmpty(Build.PRODUCT))
            return Build.MODEL + " (" + Build.PRODUCT + ")";
        return Build.MODEL;
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getAndroidSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * Height in pixels of the default display. SDK 13 and up fills a Point through getSize; older
     * versions read Display.getHeight.
     */
    @SuppressWarnings("deprecation")
    public int getDisplayHeight(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            return size.y;
        } else {
            return display.getHeight();  // deprecated
        }
    }

    /**
     * Width counterpart of getDisplayHeight, with the same version split, returning the Point's x.
     */
    @SuppressWarnings("deprecation")
    public int getDisplayWidth(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            return size.x;
        } else {
            return display.getWidth();  // deprecated
        }
    }

    /**
     * Get the installed packages data from the device. Through the PackageManager,
     * Returns a JSONObject containing the package name, the name of the app and the app version.
     *
     * If parameter of system packages is false filters out the Android system packages
     * from the packages list.
     */
    public JSONObject getInstalledPackages(boolean includeSystemPackages) {
        // When includeSystemPackages is false, a package is skipped if its versionName is null or
        // its name contains "com.android", "com.google" or the lowercased manufacturer. For
        // example, MANUFACTURER "Samsung" drops every package containing "samsung". In both modes,
        // only packages with a launch intent are kept.
        JSONObject json = new JSONObject();
        JSONArray jsonPacks = new JSONArray();
        JSONObject jsonPack;
        List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pack:packs) {
            if (!includeSystemPackages && (pack.versionName == null || pack.packageName.contains("com.android") ||
                    pack.packageName.contains("com.google") || pack.packageName.contains(Build.MANUFACTURER.toLowerCase())))
                continue;

            if (mContext.getPackageManager().getLaunchIntentForPackage(pack.packageName) != null) {
                try {
                    jsonPack = new JSONObject();
                    jsonPack.putOpt("package_name", pack.packageName);
                    jsonPack.putOpt("app_name", pack.applicationInfo.loadLabel(mContext.getPackageManager()).toString());
                    jsonPack.putOpt("app_version", pack.versionName);
                    jsonPacks.put(jsonPack);
                } catch (JSONException ex) {
                    // A failure here drops just this package; the loop goes on with the rest.
                    WarpUtils.warn("[WARPLY Packages Installed] Error on JSON creation ", ex);
                }
            }
        }
        try {
            // packages_count equals the number of entries actually added, after filtering.
            json.putOpt("packages_count", jsonPacks.length());
            json.putOpt("packages", jsonPacks);
        } catch (JSONException ex) {
            WarpUtils.warn("[WARPLY "
                    + "Packages Installed] Error on JSON creation ", ex);
        }

        return json;
    }

    /**
     * Returns false both for a missing package and for one that is installed but disabled, because
     * the enabled flag is returned.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo info= packageManager.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //endregion
}
