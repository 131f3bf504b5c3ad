package ly.warp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.stubs.StubServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The start: Robolectric hosts the library as an app would. The stand-in server runs on a loopback
 * port, the host's settings point there, the library registers the device, and WarpViewActivity
 * opens a session and closes. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns once the device is registered and the web id is stored.
        StubServer server = TestHost.start(context);
        System.out.println("Server: " + server.url());
        // These are the web id and api key that registration stored.
        System.out.println("Registered with web id " + WarpUtils.getWebId(context) + ", api key " + WarpUtils.getApiKey(context));

        ActivityController<WarpViewActivity> screen = TestHost.open(
                WarpViewActivity.createIntentFromSessionUUID(context, "welcome", "from_notification_status"));
        // For the session "welcome", this is {server}/api/session/welcome.
        String url = shadowOf(TestHost.warpView(screen.get())).getLastLoadedUrl();
        System.out.println("The screen loaded " + url);
        // Fetched with a separate client to show what the server serves at the screen's URL.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            System.out.println("The server's page: " + page.body().string());
        }
        // The same JSON the page would get from the bridge.
        System.out.println("The page's params: " + TestHost.bridge(screen.get()).getParams());
        // Closed before the server stops, so requests sent on close can still reach it.
        TestHost.close(screen);

        for (String path : new String[]{"/register/", "/api/session/"})
            System.out.println("The server received " + server.received(path));
        server.stop();
    }
}
