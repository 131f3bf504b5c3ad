package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ly.warp.sdk.TestHost.close;
import static ly.warp.sdk.TestHost.flushRequests;
import static ly.warp.sdk.TestHost.open;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.LoyaltySDKSessionExpiredEventModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StepsUploadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    /**
     * Counts the session-expired events that WarplyManager posts on a 401; only the test that
     * needs it registers it.
     */
    public static class ExpiredSessions {
        public int count;

        @Subscribe
        public void onEvent(LoyaltySDKSessionExpiredEventModel event) {
            count++;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.start(context);
        WarplyManagerHelper.mSteps = 120;
        WarpUtils.setStepsCounter(context, 120);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String token) {
        TestHost.store(context, WarplyDBHelper.TABLE_AUTH, "access_token", token);
    }

    private void openAndClose() {
        close(open(WarpViewActivity.createIntentFromSessionUUID(context, "abc")));
    }

    @Test
    public void closingUploadsTheStepsAndStatusOneResetsThem() throws Exception {
        signIn("token-alice");
        // A zone where it is now 15:xx, an hour that the 12-hour clock would send as 03.
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // (15 - utcHour + 36) % 24 - 12 gives an offset from -12 to +11 hours that puts local time
        // at 15:xx. With utcHour 9 it is 42 % 24 - 12 = +6, written GMT+06:00; with utcHour 20 it
        // is 31 % 24 - 12 = -5, written GMT-05:00. The +36 keeps the left side of % positive.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - utcHour + 36) % 24 - 12)));
        try {
            openAndClose();
        } finally {
            // The default zone is JVM-wide, so it is put back even when opening or closing the
            // screen throws.
            TimeZone.setDefault(zone);
        }
        // A counter of 0 shows the server's answer arrived and was applied.
        TestHost.await(() -> WarpUtils.getStepsCounter(context) == 0);

        JSONObject pacing = server.received("/oauth/").get(0).getJSONObject("body").getJSONObject("pacing");
        assertEquals(120, pacing.getInt("counter"));
        String date = pacing.getString("date");
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Hour 15 in the date shows a 24-hour clock; a 12-hour clock would give 03.
        assertEquals("15", date.substring(11, 13));
        assertEquals(0, WarpUtils.getStepsCounter(context));
        assertEquals(0, WarplyManagerHelper.mSteps);
    }

    @Test
    public void noStepsSendNothing() throws Exception {
        WarpUtils.setStepsCounter(context, 0);
        signIn("token-alice");
        openAndClose();
        flushRequests();
        // With no steps, closing the screen sends nothing, so the one /oauth/ request is the empty
        // one that flushRequests adds, and its pacing has no date.
        assertEquals(1, server.received("/oauth/").size());
        assertFalse(server.received("/oauth/").get(0).getJSONObject("body").getJSONObject("pacing").has("date"));
    }

    @Test
    public void aRefusedTokenKeepsTheStepsAndTellsTheHost() throws Exception {
        ExpiredSessions expired = new ExpiredSessions();
        EventBus.getDefault().register(expired);
        signIn("token-unknown");
        openAndClose();
        // flushRequests returns only after the refused upload is answered and its event posted, so
        // the subscriber is still registered when the event arrives.
        flushRequests();
        EventBus.getDefault().unregister(expired);

        assertTrue(expired.count > 0);
        assertEquals(120, WarpUtils.getStepsCounter(context));
    }

    @Test
    public void anUnreachableServerKeepsTheSteps() throws Exception {
        signIn("token-alice");
        server.stop();
        openAndClose();
        flushRequests();
        // A failed upload leaves the count unchanged in both places.
        assertEquals(120, WarpUtils.getStepsCounter(context));
        assertEquals(120, WarplyManagerHelper.mSteps);
    }
}
