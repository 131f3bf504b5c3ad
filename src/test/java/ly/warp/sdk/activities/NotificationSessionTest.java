/*
 * Checks a screen opened from a notification for session "abc" by a signed-in user: the params the
 * page reads, and the engagement event that the library schedules as WorkManager work. setUp signs
 * in by storing tokens and client credentials before the screen opens, so the page's params can
 * include them. The work is released with TestDriver and, through TestHost's synchronous executor,
 * runs before run returns, so its state and the server's events are checked right after.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ly.warp.sdk.TestHost.bridge;
import static ly.warp.sdk.TestHost.close;
import static ly.warp.sdk.TestHost.open;

import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.services.PushEventsClickedWorkerService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<WarpViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start(context);
        TestHost.store(context, WarplyDBHelper.TABLE_AUTH, "access_token", "token-alice");
        TestHost.store(context, WarplyDBHelper.TABLE_AUTH, "refresh_token", "refresh-alice");
        TestHost.store(context, WarplyDBHelper.TABLE_CLIENT, "client_id", "client-1");
        TestHost.store(context, WarplyDBHelper.TABLE_CLIENT, "client_secret", "secret-1");
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc", "from_notification_status"));
    }

    @After
    public void tearDown() {
        close(controller);
        server.stop();
    }

    @Test
    public void thePageReadsTheUsersCredentials() throws Exception {
        JSONObject params = new JSONObject(bridge(controller.get()).getParams());
        // The web id and the 36-character api key are the values stored at registration, so they
        // are checked against WarpUtils rather than against fixed strings.
        assertTrue(params.getString("web_id").startsWith("web-"));
        assertEquals(WarpUtils.getWebId(context), params.getString("web_id"));
        assertEquals(36, params.getString("api_key").length());
        assertEquals(WarpUtils.getApiKey(context), params.getString("api_key"));
        assertEquals("test-app", params.getString("app_uuid"));
        assertEquals("abc", params.getString("session_uuid"));
        assertEquals("token-alice", params.getString("access_token"));
        assertEquals("refresh-alice", params.getString("refresh_token"));
        assertEquals("client-1", params.getString("client_id"));
        assertEquals("secret-1", params.getString("client_secret"));
    }

    @Test
    public void theEngagementIsSentLaterWhenOnline() throws Exception {
        WorkInfo work = pushWork();
        // The work waits for a network connection and starts 20 to 60 minutes after the screen
        // opens; the test accepts any delay in that range.
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
        long delayMinutes = TimeUnit.MILLISECONDS.toMinutes(work.getInitialDelayMillis());
        assertTrue(delayMinutes >= 20 && delayMinutes <= 60);

        run(work);
        assertEquals(WorkInfo.State.SUCCEEDED, pushWork().getState());
        boolean engaged = false;
        // Only a user_engaged_push event for this session counts; an engagement for another
        // session does not.
        for (JSONObject event : server.events) {
            engaged |= event.getString("type").equals("user_engaged_push")
                    && event.getJSONObject("data").getString("session_uuid").equals("abc");
        }
        assertTrue(engaged);
        // An empty queue shows the event was removed once the server accepted it.
        assertEquals(0, WarplyDBHelper.getInstance(context).getEvents(new ArrayList<>()).length());
    }

    @Test
    public void anUnreachableServerKeepsTheEventQueuedForARetry() throws Exception {
        // With the server stopped the upload fails, and the work is expected to ask for a retry
        // rather than fail.
        server.stop();
        run(pushWork());
        // ENQUEUED after one attempt is WorkManager's state for a retry, and the event is still
        // queued in the database for it.
        assertEquals(WorkInfo.State.ENQUEUED, pushWork().getState());
        assertEquals(1, pushWork().getRunAttemptCount());
        assertTrue(WarplyDBHelper.getInstance(context).getEvents(new ArrayList<>()).toString().contains("user_engaged_push"));
    }

    private WorkInfo pushWork() throws Exception {
        // Takes the first work tagged with the worker's class name, which the screen schedules
        // when opened from a notification.
        return WorkManager.getInstance(context).getWorkInfosByTag(PushEventsClickedWorkerService.class.getName()).get().get(0);
    }

    private void run(WorkInfo work) {
        // Both the initial delay and the network constraint must be marked met before the work
        // runs.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setInitialDelayMet(work.getId());
        driver.setAllConstraintsMet(work.getId());
    }
}
