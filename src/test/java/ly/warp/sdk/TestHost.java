/*
 * Gives the tests one way to start the library against a local StubServer and to reach the
 * library's screen. start must run first in each test. It writes the base URL and app UUID into
 * the app's meta-data, makes WorkManager run work on the calling thread, initialises the library
 * and waits for device registration. await drives Robolectric's main looper while polling, and the
 * other helpers find the screen's views by their position in its layout.
 */
package ly.warp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.PacingCalculateRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.WarpView;
import ly.warp.stubs.StubServer;

/**
 * The host app's part in the tests: its settings pointing at the stand-in server, WorkManager's
 * start, a registered device, and the library's screen.
 */
public class TestHost {

    public static StubServer start(Context context) throws Exception {
        StubServer server = new StubServer();
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        metaData.putString("ly.warp.sdk.BASE_URL", server.url());
        metaData.putString("ly.warp.sdk.APP_UUID", "test-app");
        // SynchronousExecutor runs each worker inside the call that releases it, so tests can
        // check work results right after TestDriver frees it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Warply.getInitializer(context).init();
        // A non-empty web id marks the end of registration; start returns anyway after five
        // seconds without one.
        await(() -> !TextUtils.isEmpty(WarpUtils.getWebId(context)));
        return server;
    }

    /** Stores a value in the library's database, as the sign-in of the host app does. */
    public static void store(Context context, String table, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // A plain insert: storing the same name twice adds a second row rather than replacing the
        // first.
        WarplyDBHelper.getInstance(context).getWritableDatabase().insert(table, null, values);
    }

    /** Runs the main thread's tasks until the condition holds, five seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 25 ms make the five-second limit; no exception is thrown when it runs out,
        // so the caller's asserts report the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle runs the tasks queued by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the requests that WarplyManager queued before are answered on the main thread. */
    public static void flushRequests() throws InterruptedException {
        AtomicBoolean answered = new AtomicBoolean();
        // WarplyManager runs its uploads one at a time in order, so when this empty pacing request
        // is answered, every upload queued earlier has finished. It is itself sent to the server
        // and shows up among the /oauth/ requests.
        WarplyManager.setPacingDetails(new PacingCalculateRequest(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                answered.set(true);
            }

            @Override
            public void onFailure(int errorCode) {
                answered.set(true);
            }
        });
        await(answered::get);
    }

    public static ActivityController<WarpViewActivity> open(Intent intent) {
        // setup takes the activity through create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(WarpViewActivity.class, intent).setup();
    }

    /** The screen's views: the logo, the WarpView and the progress bar. */
    public static ViewGroup root(WarpViewActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static WarpView warpView(WarpViewActivity activity) {
        // Index 1 follows the layout order logo, WarpView, progress bar; these helpers break if
        // the screen's layout changes.
        return (WarpView) root(activity).getChildAt(1);
    }

    public static WarpView.Bridge bridge(WarpViewActivity activity) {
        return (WarpView.Bridge) shadowOf(warpView(activity)).getJavascriptInterface(WarpView.BRIDGE_NAME);
    }

    public static void close(ActivityController<WarpViewActivity> controller) {
        // Skipped when the screen is already destroyed, so tearDown can call this after a test
        // that closed its own screen.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }
}
