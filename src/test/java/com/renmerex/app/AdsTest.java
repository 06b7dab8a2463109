/*
 * Robolectric tests of how MainActivity shows ads from flags kept in its shared preferences file:
 * banner visibility, an interstitial shown once, and a rewarded video whose reward is posted to
 * PortalWebServer. Each test writes flags, starts an activity through launch(), then reads views,
 * dialogs, the same preferences or the server's recorded reports. Ad loads in the ad classes used
 * here finish in tasks posted to the main looper, so their effects appear only after that looper
 * is idled.
 */
package com.renmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import webserver.PortalWebServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The file MainActivity reads its ad flags from; tests write flags here before launching and
     * read back the ones the activity consumes.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences(MainActivity.PREFRENCE_FILE_NAME, Application.MODE_PRIVATE);
        // The push token counts as sent, so that no registration runs beside the ads.
        preferences.edit().putBoolean(MainActivity.SN_IS_GCM_REG_ID_SENT_TO_SERVER, true).commit();
    }

    @After
    public void tearDown() {
        // loadbanner is static, so the 0 that bannerShowsWhileLoadbannerOrAdsEnabled sets would
        // otherwise carry into later tests.
        MainActivity.loadbanner = 1;
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during setup, such as ad load completions, so an interstitial or video
        // can already have been shown when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void bannerShowsWhileLoadbannerOrAdsEnabled() {
        // With no IS_ADS_ENABLED stored and loadbanner as tearDown leaves it, the banner shows; 0
        // hides it, and the ads flag shows it again, so either one alone is enough.
        assertEquals(View.VISIBLE, launch().findViewById(R.id.adView).getVisibility());

        MainActivity.loadbanner = 0;
        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());

        preferences.edit().putBoolean(MainActivity.IS_ADS_ENABLED, true).commit();
        assertEquals(View.VISIBLE, launch().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void oneTimeInterstitialIsShownAndCleared() {
        preferences.edit().putBoolean(MainActivity.IS_SHOW_INTERSTITIAL_NOW, true).commit();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The default of true means this passes only if the activity wrote false, not if the key
        // were missing.
        assertFalse(preferences.getBoolean(MainActivity.IS_SHOW_INTERSTITIAL_NOW, true));

        // Clears the recorded latest dialog, so the null below proves the second launch opened
        // none once the flag was cleared.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rewardedVideoIsShownAndRewardReported() throws Exception {
        PortalWebServer server = PortalWebServer.start();
        try {
            // Robolectric has no ANDROID_ID until one is set; the report's devid must equal this
            // value.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "device-8");
            preferences.edit().putBoolean(MainActivity.IS_SHOW_VIDEO_NOW, true).commit();
            // These static fields set the RewardItem the video grants, which the report carries as
            // adType and adRewardPoints, 25 arriving as the string "25".
            RewardedVideoAd.rewardType = "stars";
            RewardedVideoAd.rewardAmount = 25;
            launch();
            assertFalse(preferences.getBoolean(MainActivity.IS_SHOW_VIDEO_NOW, true));

            // The report is posted from a background thread, so it is polled for rather than read
            // at once.
            TestSupport.waitFor(() -> server.rewardReports.size() == 1);
            Map<String, String> report = server.rewardReports.get(0);
            assertEquals("device-8", report.get("devid"));
            assertEquals("YOUR_VIDEO_AD_UNIT_ID", report.get("adId"));
            assertEquals("stars", report.get("adType"));
            assertEquals("25", report.get("adRewardPoints"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void portalKeepsItsAdsAndRewardsAfterANotificationLaunchCloses() throws Exception {
        PortalWebServer server = PortalWebServer.start();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "device-2");
            MainActivity portal = launch();
            Intent tap = new Intent(portal, MainActivity.class)
                    .putExtra(MainActivity.NOTIFICATION_CLICK_URL_BUNDLE_TAG, "https://www.adportal.example/offer");
            // A launch carrying a link opens the browser and finishes; destroying it must leave
            // the first portal able to show ads and report rewards.
            Robolectric.buildActivity(MainActivity.class, tap).setup().destroy();

            // An ad push still reaches the open portal, whose video reports its reward.
            Robolectric.setupService(FCMSampleListenerService.class)
                    .onMessageReceived(new RemoteMessage(Map.of("message", "{\"isShowVideoNow\":\"true\"}")));
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.waitFor(() -> server.rewardReports.size() == 1);
            assertEquals("device-2", server.rewardReports.get(0).get("devid"));

            // A second portal opened from a notification without a link, then closed.
            tap.putExtra(MainActivity.NOTIFICATION_CLICK_URL_BUNDLE_TAG, "");
            Robolectric.buildActivity(MainActivity.class, tap).setup().destroy();
            // Calls the reward callback directly, with no video, to show the first portal still
            // reports after a second, link-less portal was destroyed.
            portal.onRewarded(new RewardItem("coins", 10));
            TestSupport.waitFor(() -> server.rewardReports.size() == 2);
            assertEquals("device-2", server.rewardReports.get(1).get("devid"));
        } finally {
            server.stop();
        }
    }
}
