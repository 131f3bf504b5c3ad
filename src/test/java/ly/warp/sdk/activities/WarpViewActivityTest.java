package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ly.warp.sdk.TestHost.close;
import static ly.warp.sdk.TestHost.open;
import static ly.warp.sdk.TestHost.root;
import static ly.warp.sdk.TestHost.warpView;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.views.WarpView;
import ly.warp.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WarpViewActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<WarpViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start(context);
    }

    @After
    public void tearDown() {
        if (controller != null)
            close(controller);
        Warply.INSTANCE.setLastReceivedCampaigns(null);
        server.stop();
    }

    @Test
    public void opensASessionByUuidAndAPageByUrl() {
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        // The session page URL is the server's URL, then /api/session/, then the uuid.
        assertEquals(server.url() + "/api/session/abc", shadowOf(warpView(controller.get())).getLastLoadedUrl());
        close(controller);

        // A page opened by URL is loaded exactly as given.
        controller = open(WarpViewActivity.createIntentFromURL(context, server.url() + "/offers"));
        assertEquals(server.url() + "/offers", shadowOf(warpView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void theLifecycleIsRecordedWhileTheServerAllowsIt() {
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        close(controller);
        // The screen's create and stop reach the database queue as events; nothing in this test
        // sends them.
        String events = WarplyDBHelper.getInstance(context).getEvents(new ArrayList<>()).toString();
        assertTrue(events.contains("activity_created") && events.contains("activity_stopped"));

        // The table is emptied first, so the next check sees only what the second screen records.
        WarplyDBHelper.getInstance(context).getWritableDatabase().delete(WarplyDBHelper.TABLE_EVENTS, null, null);
        // With lifecycle analytics turned off, opening a new screen must queue nothing.
        WarpUtils.setIsLIFECYCLEANALYTICSENABLED(context, false);
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        assertEquals(0, WarplyDBHelper.getInstance(context).getEvents(new ArrayList<>()).length());
    }

    @Test
    public void progressShowsTheLogoAndBarUntilThePageIsLoaded() {
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        WarpView view = warpView(controller.get());
        View logo = root(controller.get()).getChildAt(0);
        ProgressBar bar = (ProgressBar) root(controller.get()).getChildAt(2);

        // The test calls the WebChromeClient directly, as the WebView would while loading; at 100
        // the logo and bar hide.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // Progress below 100 shows them again, and the bar shows the value itself.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void backGoesBackInTheHistoryThenCloses() {
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        WarpViewActivity activity = controller.get();
        ShadowWebView webView = shadowOf(warpView(activity));

        // While the history can go back, back calls goBack once and the screen stays; with no
        // history left, back finishes the screen without another goBack.
        webView.setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        pressBack(activity);
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(WarpViewActivity activity) {
        // Both the down and the up event are sent, as a real key press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aNewIntentLoadsItsSession() {
        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        // newIntent reuses the open screen, which then loads the new session's page.
        controller.newIntent(WarpViewActivity.createIntentFromSessionUUID(context, "def"));
        assertEquals(server.url() + "/api/session/def", shadowOf(warpView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void aSessionOfTheLastCampaignsClearsTheInboxCache() throws Exception {
        // A campaign with session abc makes abc one of the last received campaigns.
        CampaignList campaigns = new CampaignList();
        campaigns.add(new JSONObject().put("session_uuid", "abc"));
        Warply.INSTANCE.setLastReceivedCampaigns(campaigns);
        SharedPreferences preferences = context.getSharedPreferences("ly.warp.sdk.preferences", Context.MODE_PRIVATE);
        // commit writes at once, so the timestamp is in place before the screen opens.
        preferences.edit().putLong("inbox_last_cached_timestamp_offers", 1L).commit();

        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "other"));
        // A session outside the last campaigns keeps the cached timestamp.
        assertTrue(preferences.contains("inbox_last_cached_timestamp_offers"));
        close(controller);

        controller = open(WarpViewActivity.createIntentFromSessionUUID(context, "abc"));
        // Opening a session among the last campaigns removes the inbox timestamp.
        assertFalse(preferences.contains("inbox_last_cached_timestamp_offers"));
    }
}
