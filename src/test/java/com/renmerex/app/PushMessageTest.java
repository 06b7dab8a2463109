/*
 * Robolectric tests of how FCMSampleListenerService.onMessageReceived handles push data: ad flags
 * are written to MainActivity's preferences and picked up by a running activity, other messages
 * post a notification, and a notification tap with a link opens the browser instead of the portal.
 * deliver creates the service through Robolectric and calls the callback directly on the test
 * thread.
 */
package com.renmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private static final String OFFER_URL = "https://www.adportal.example/offer";
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences(MainActivity.PREFRENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Marks the push token as already sent, so no registration starts beside these checks.
        preferences.edit().putBoolean(MainActivity.SN_IS_GCM_REG_ID_SENT_TO_SERVER, true).commit();
    }

    private static void deliver(Map<String, String> data) {
        Robolectric.setupService(FCMSampleListenerService.class).onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void adFlagsAreStoredAndLiveActivityReloadsAds() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Top-level isAdsEnabled is false while the message JSON says true; the stored false shows
        // the top-level value decides, whereas isShowInterstitialNow, found only inside the JSON,
        // is taken from there.
        deliver(Map.of("message", "{\"isShowInterstitialNow\":\"true\",\"isAdsEnabled\":\"true\"}",
                "isAdsEnabled", "false"));
        assertFalse(preferences.getBoolean(MainActivity.IS_ADS_ENABLED, true));
        assertTrue(preferences.getBoolean(MainActivity.IS_SHOW_INTERSTITIAL_NOW, false));
        // A flag absent from both places is not written at all, not even as false.
        assertFalse(preferences.contains(MainActivity.IS_SHOW_VIDEO_NOW));

        // The running activity reacts on the main looper: it shows the interstitial and clears the
        // flag, and an ad push posts no notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(preferences.getBoolean(MainActivity.IS_SHOW_INTERSTITIAL_NOW, true));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void flagWithoutMessageIsStoredAndLeavesTheOthers() {
        // The defaults of false below mean both preset flags must survive the push unchanged.
        preferences.edit().putBoolean(MainActivity.IS_ADS_ENABLED, true)
                .putBoolean(MainActivity.IS_SHOW_VIDEO_NOW, true).commit();

        // A push with no message key still stores its flag and posts nothing.
        deliver(Map.of("isShowInterstitialNow", "true"));
        assertTrue(preferences.getBoolean(MainActivity.IS_SHOW_INTERSTITIAL_NOW, false));
        assertTrue(preferences.getBoolean(MainActivity.IS_ADS_ENABLED, false));
        assertTrue(preferences.getBoolean(MainActivity.IS_SHOW_VIDEO_NOW, false));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void messageWithoutAdFlagPostsNotificationOpeningItsLink() {
        // The message JSON and the top level both carry action_value; the tap intent must hold the
        // top-level one.
        deliver(Map.of("message", "{\"title\":\"Hello\",\"description\":\"New offers\",\"action_value\":\"https://x.example/\"}",
                "action_value", OFFER_URL));

        // The notification is posted with id 1.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Hello", shadowOf(notification).getContentTitle());
        assertEquals("New offers", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(OFFER_URL, tap.getStringExtra(MainActivity.NOTIFICATION_CLICK_URL_BUNDLE_TAG));
    }

    @Test
    public void notificationLinkOpensInBrowserAndFinishes() {
        Intent tap = new Intent(app, MainActivity.class).putExtra(MainActivity.NOTIFICATION_CLICK_URL_BUNDLE_TAG, OFFER_URL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(OFFER_URL, view.getDataString());
        assertTrue(activity.isFinishing());
        // The portal is never set up when a link is opened this way.
        assertNull(activity.webView);

        // An empty link counts as none: the portal loads, its URL only starting with the base URL
        // since a query may follow.
        tap.putExtra(MainActivity.NOTIFICATION_CLICK_URL_BUNDLE_TAG, "");
        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith(MainActivity.WEB_VIEW_BASE_URL));
    }
}
