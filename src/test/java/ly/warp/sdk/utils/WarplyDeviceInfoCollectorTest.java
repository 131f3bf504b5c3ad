/*
 * Checks what WarplyDeviceInfoCollector reports under Robolectric. That covers the device JSON
 * with and without trackers allowed, the launchable packages, whether a package counts as
 * installed, the advertising id, the display size, and the permission it asks an Activity for.
 * collect turns the collector's callback methods into a blocking call. install fakes packages in
 * Robolectric's package manager for the package tests.
 */
package ly.warp.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;

@RunWith(RobolectricTestRunner.class)
public class WarplyDeviceInfoCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WarplyDeviceInfoCollector collector = new WarplyDeviceInfoCollector(context);

    /**
     * Waits up to 10 seconds for the first result, so it works whether the callback runs on this
     * thread or another. On timeout it returns null, and the caller's next getString throws
     * NullPointerException.
     */
    private static JSONObject collect(Consumer<SimpleCallbackReceiver<JSONObject>> call) throws Exception {
        LinkedBlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        call.accept(results::add);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void withTrackersAllowedTheDeviceIsDescribed() throws Exception {
        // Robolectric's record for this app is changed in place, so the collector reads version
        // 3.1 through the normal PackageManager.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "3.1";
        WarpUtils.setTrackersEnabled(context, true);
        JSONObject info = collect(collector::collectToJson);

        assertEquals("android", info.getString("platform"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertTrue(info.getString("android_phone_model").startsWith(Build.MODEL));
        assertEquals(Build.VERSION.RELEASE, info.getString("os_version"));
        assertEquals("3.1", info.getString("app_version"));
        assertEquals("huawei", info.getString("vendor"));
        // Only the id's length of 44 is checked here; the next test compares the id with
        // getUniqueDeviceId.
        assertEquals(44, info.getString("unique_device_id").length());
        String token = info.getString("registration_gcm");
        // The token is expected to be saved in WarpUtils and to be the same on a second
        // collection.
        assertEquals(token, WarpUtils.getDeviceToken(context));
        assertEquals(token, collect(collector::collectToJson).getString("registration_gcm"));
    }

    @Test
    public void withoutTrackersOnlyVendorTokenAndIdAreSent() throws Exception {
        // Trackers are not enabled in this test and Robolectric resets preferences between tests,
        // so the JSON must hold exactly three keys, among them registration_gcm and
        // unique_device_id.
        JSONObject info = collect(collector::collectToJson);
        assertEquals(3, info.length());
        assertNotNull(info.getString("registration_gcm"));
        assertEquals(collector.getUniqueDeviceId(), info.getString("unique_device_id"));

        // The registration parameters are expected to be smaller still: two keys, vendor set to
        // huawei, and no registration_gcm.
        JSONObject registration = collect(collector::getRegistrationParams);
        assertEquals(2, registration.length());
        assertEquals("huawei", registration.getString("vendor"));
        assertFalse(registration.has("registration_gcm"));
    }

    /**
     * Registers a package with version 1.0. A launchable one also gets a Main activity that
     * resolves ACTION_MAIN with CATEGORY_LAUNCHER for that package. The method returns the
     * ApplicationInfo the shadow keeps, so setting its enabled field changes what PackageManager
     * reports.
     */
    private ApplicationInfo install(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = packageManager.addActivityIfNotPresent(
                    new android.content.ComponentName(packageName, packageName + ".Main"));
            packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
        }
        return packageManager.getInternalMutablePackageInfo(packageName).applicationInfo;
    }

    @Test
    public void installedAppsAreTheLaunchableOnes() throws Exception {
        install("org.example.notes", true);
        install("com.android.settings", true);
        install("org.example.service", false);

        // org.example.service has no launcher activity and is expected in neither list;
        // com.android.settings appears only when the flag is true.
        assertEquals("[\"org.example.notes\"]", names(collector.getInstalledPackages(false)));
        assertEquals("[\"com.android.settings\",\"org.example.notes\"]", names(collector.getInstalledPackages(true)));
    }

    /**
     * Sorts the names so the collector's order doesn't matter; notes and settings give
     * ["com.android.settings","org.example.notes"]. It also checks packages_count against the list
     * length.
     */
    private static String names(JSONObject packages) throws Exception {
        JSONArray list = packages.getJSONArray("packages");
        assertEquals(list.length(), packages.getInt("packages_count"));
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < list.length(); i++)
            names.add(list.getJSONObject(i).getString("package_name"));
        return new JSONArray(names).toString();
    }

    @Test
    public void aMissingOrDisabledPackageIsNotInstalled() {
        PackageManager packageManager = context.getPackageManager();
        install("org.example.notes", false);
        // enabled = false goes into the shadow's stored record, so a disabled package is expected
        // to count as not installed, just like one never installed.
        install("org.example.off", false).enabled = false;
        assertTrue(WarplyDeviceInfoCollector.isPackageInstalled("org.example.notes", packageManager));
        assertFalse(WarplyDeviceInfoCollector.isPackageInstalled("org.example.off", packageManager));
        assertFalse(WarplyDeviceInfoCollector.isPackageInstalled("org.example.missing", packageManager));
    }

    @Test
    public void withoutThePlayStoreTheAdvertisingIdIsHuaweis() throws Exception {
        // The id read straight from the Huawei client must equal the collector's, so the client
        // must give the same id on each read. The client used here keeps that id in the app's
        // preferences.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), collector.getAdvertisementId());
    }

    @Test
    public void theDisplaySizeIsTheScreens() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, collector.getDisplayWidth());
        assertEquals(metrics.heightPixels, collector.getDisplayHeight());
    }

    @Test
    public void madeWithAnActivityItAsksForThePhoneState() {
        // setup drives the Activity through create, start and resume. Merely constructing the
        // collector with it is expected to request READ_PHONE_STATE, which is read back from the
        // shadow's last request.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new WarplyDeviceInfoCollector(activity);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
