package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ly.warp.sdk.TestHost.bridge;
import static ly.warp.sdk.TestHost.close;
import static ly.warp.sdk.TestHost.open;
import static ly.warp.sdk.TestHost.warpView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.services.EventCampaignCouponService;
import ly.warp.sdk.services.EventQuestionnaireService;
import ly.warp.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<WarpViewActivity> controller;
    private WarpViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start(context);
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        close(controller);
        server.stop();
    }

    @Test
    public void aQuestionnaireSendsItsEventAndClosesWithOk() throws Exception {
        // Calling the bridge from the test thread does what the page's call would: it posts, and
        // the idle below delivers it.
        bridge(activity).questionnaire();
        shadowOf(Looper.getMainLooper()).idle();
        // One EventQuestionnaireService work item is queued, and the event it sends has reached
        // the server before the check below, because workers run synchronously.
        assertEquals(1, workCount(EventQuestionnaireService.class));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(receivedEvent("questionnaire_answered"));
    }

    @Test
    public void aCouponSendsItsEventAndTheScreenStays() throws Exception {
        bridge(activity).coupon();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, workCount(EventCampaignCouponService.class));
        assertFalse(activity.isFinishing());
        assertTrue(receivedEvent("campaign_coupon"));
    }

    @Test
    public void pacingClosesTheScreenOnlyWhenNotVisible() {
        // pacing(true) leaves the screen open; only pacing(false) finishes it.
        bridge(activity).pacing(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        bridge(activity).pacing(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePermissionAnswerReachesThePage() {
        bridge(activity).requestPermission(Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3001, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permissions = {Manifest.permission.CAMERA};
        // A grant result of 0 is PERMISSION_GRANTED and is reported as "allow"; an empty result
        // array, which Android delivers for an interrupted request, is reported as "deny".
        activity.onRequestPermissionsResult(3001, permissions, new int[]{0});
        assertEquals("onWarplyCallback(3001, \"allow\")", lastJavascript());

        activity.onRequestPermissionsResult(3001, permissions, new int[0]);
        assertEquals("onWarplyCallback(3001, \"deny\")", lastJavascript());
    }

    @Test
    public void theSettingsAnswerReachesThePageForItsRequestCodesOnly() {
        bridge(activity).enableBluetooth();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3002, request.requestCode);

        // RESULT_OK on the Bluetooth request becomes "enabled", and RESULT_CANCELED becomes
        // "disabled".
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("onWarplyCallback(3002, \"enabled\")", lastJavascript());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onWarplyCallback(3002, \"disabled\")", lastJavascript());

        Intent other = new Intent("other");
        // A result for request code 42 must leave the page alone, so the last JavaScript is still
        // the earlier "disabled" call.
        activity.startActivityForResult(other, 42);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null);
        assertEquals("onWarplyCallback(3002, \"disabled\")", lastJavascript());
    }

    private String lastJavascript() {
        // The callback is posted to the view, so the looper is idled before the evaluated script
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(warpView(activity)).getLastEvaluatedJavascript();
    }

    private int workCount(Class<?> worker) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get().size();
    }

    private boolean receivedEvent(String type) throws Exception {
        // Searches every event the server received, across all requests; their order doesn't
        // matter.
        for (JSONObject event : server.events) {
            if (event.getString("type").equals(type))
                return true;
        }
        return false;
    }
}
