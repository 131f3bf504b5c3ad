/*
 * Checks that the four values set through PrefsUtils (AccToken, RefToken, Cid and ClSecret) read
 * back as written, and that clearPrefs empties all four.
 */
package ly.warp.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    @Test
    public void theUsersTokensStayUntilCleared() {
        Application application = RuntimeEnvironment.getApplication();
        PrefsUtils.initialize(application);
        PrefsUtils.setAccToken(application, "access-1");
        PrefsUtils.setRefToken(application, "refresh-1");
        PrefsUtils.setCid(application, "client-1");
        PrefsUtils.setClSecret(application, "secret-1");
        assertEquals("access-1", PrefsUtils.getAccToken(application));
        assertEquals("refresh-1", PrefsUtils.getRefToken(application));
        assertEquals("client-1", PrefsUtils.getCid(application));
        assertEquals("secret-1", PrefsUtils.getClSecret(application));

        // clearPrefs takes no context. Afterwards, each getter is expected to return an empty
        // string rather than null.
        PrefsUtils.clearPrefs();
        assertEquals("", PrefsUtils.getAccToken(application));
        assertEquals("", PrefsUtils.getRefToken(application));
        assertEquals("", PrefsUtils.getCid(application));
        assertEquals("", PrefsUtils.getClSecret(application));
    }
}
