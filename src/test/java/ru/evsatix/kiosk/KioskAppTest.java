/*
 * Robolectric tests of the application object. They check that startup writes its defaults and
 * registers its services. They also check that an AUTH_RESULT broadcast carrying a
 * subscription_status code updates sub_active and last_success_sub_check in the default shared
 * preferences.
 */
package ru.evsatix.kiosk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KioskAppTest {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The broadcast is only queued by sendBroadcast, so the main looper is idled to let the
     * receiver run before any test reads the preferences.
     */
    private void sendAuthResult(int status) {
        Intent intent = new Intent("com.melnerel.authlib.AUTH_RESULT").putExtra("subscription_status", status);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appStartsWhole() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KioskApp);
        // The default passed here is true, so this passes only if startup itself wrote false for
        // show_header.
        assertFalse(prefs().getBoolean("show_header", true));
        assertTrue(Fabric.getKits().get(0) instanceof com.crashlytics.android.Crashlytics);
        assertNotNull(FileDownloadHelper.getAppContext());
    }

    @Test
    public void authResultSetsSubscriptionState() {
        // 6503 is the one status here that sets sub_active and stamps a nonzero check time. A
        // later 6504 or 6501 each clear the flag again.
        sendAuthResult(6503);
        assertTrue(prefs().getBoolean("sub_active", false));
        long checked = prefs().getLong("last_success_sub_check", 0);
        assertTrue(checked > 0);

        sendAuthResult(6504);
        assertFalse(prefs().getBoolean("sub_active", true));
        sendAuthResult(6503);
        sendAuthResult(6501);
        assertFalse(prefs().getBoolean("sub_active", true));
    }

    @Test
    public void otherStatusesChangeNothing() {
        // After 6503 has set the state, 6502 and 0 must leave both the flag and the stored time
        // exactly as they were.
        sendAuthResult(6503);
        long checked = prefs().getLong("last_success_sub_check", 0);
        sendAuthResult(6502);
        sendAuthResult(0);
        assertTrue(prefs().getBoolean("sub_active", false));
        assertEquals(checked, prefs().getLong("last_success_sub_check", 0));
    }
}
