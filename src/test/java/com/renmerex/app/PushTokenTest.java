/*
 * Robolectric tests of sending the push token to PortalWebServer: the first launch registers once,
 * later launches skip it, a token refresh sends again, and SN_IS_GCM_REG_ID_SENT_TO_SERVER turns
 * true only after a send the server accepted. Each test starts its own server in setUp; a test
 * that stops it early nulls the field so tearDown skips it.
 */
package com.renmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import webserver.PortalWebServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private PortalWebServer server;
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = PortalWebServer.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-9");
        preferences = app.getSharedPreferences(MainActivity.PREFRENCE_FILE_NAME, Application.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launchRegistersTokenOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Sending runs on a background thread; the flag turning true marks its end.
        TestSupport.waitFor(() -> preferences.getBoolean(MainActivity.SN_IS_GCM_REG_ID_SENT_TO_SERVER, false));

        assertEquals(1, server.registrations.size());
        Map<String, String> registration = server.registrations.get(0);
        assertEquals("device-9", registration.get("name"));
        assertEquals(app.getString(R.string.project_id), registration.get("email"));
        // FirebaseInstanceId keeps one token per process, so this returns the token that was sent.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("regId"));
        assertEquals("com.renmerex.app", registration.get("appid"));
        assertEquals(registration.get("regId"), preferences.getString(MainActivity.SN_GCM_REG_ID, null));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing signals that no second send happens, so a fixed pause gives a stray one time to
        // arrive before the count is checked.
        Thread.sleep(1000);
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void tokenRefreshSendsAgainAndOnlySuccessSetsFlag() throws Exception {
        // The flag starts true, so the first send proves a refresh sends regardless of it.
        preferences.edit().putBoolean(MainActivity.SN_IS_GCM_REG_ID_SENT_TO_SERVER, true).commit();
        Robolectric.setupService(FCMSampleInstanceIDListenerService.class).onTokenRefresh();
        TestSupport.waitFor(() -> server.registrations.size() == 1
                && preferences.getBoolean(MainActivity.SN_IS_GCM_REG_ID_SENT_TO_SERVER, false));

        server.stop();
        server = null;
        // Cleared so the log check below sees only lines from the failing attempt.
        ShadowLog.clear();
        Robolectric.setupService(FCMSampleInstanceIDListenerService.class).onTokenRefresh();
        TestSupport.waitFor(() -> TestSupport.logged("Utilities", "gcmResponse: "));
        // The default of true passes only if false was written: the refresh reset the flag and the
        // failed send left it false.
        assertFalse(preferences.getBoolean(MainActivity.SN_IS_GCM_REG_ID_SENT_TO_SERVER, true));
    }
}
