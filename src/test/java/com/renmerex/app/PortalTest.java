/*
 * Robolectric tests of the portal screen in MainActivity: the launcher intent opens it, its
 * WebView loads the base URL with the device id and keeps link clicks inside, a loading view
 * follows page progress, and header icons drive reload, a history menu, sharing and an information
 * screen. Each test builds a fresh activity, clicks views or calls the WebView clients the
 * activity registered, and reads the outcome from ShadowWebView or from the activities it started.
 */
package com.renmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    @Test
    public void launcherOpensPortalWithDeviceId() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Resolved from the manifest's launcher entry, so this fails if another activity is
        // declared as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        // With ANDROID_ID device-1 the first page is the base URL plus the query ?devid=device-1.
        assertEquals(MainActivity.WEB_VIEW_BASE_URL + "?devid=device-1", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());

        // true means the activity's client handled the link by loading it in the same WebView,
        // which the next assertion checks through the last loaded URL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.adportal.example/page"));
        assertEquals("https://www.adportal.example/page", shadow.getLastLoadedUrl());

        View progress = activity.findViewById(R.id.loading);
        // At 40 percent the loading view stays visible; only at 100 is it hidden.
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void titleTapReloadsBaseUrlWithoutDeviceId() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        List<String> started = new ArrayList<>();
        // Replaces the activity's own client with a recorder of onPageStarted URLs, so only page
        // starts from here on are listed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                started.add(url);
            }
        });
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

        activity.findViewById(R.id.appTitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Order matters: the URL reported by the simulated page load comes first, then the title
        // tap's URL, which is the bare base URL without the devid query the launch adds.
        assertEquals(Arrays.asList("about:blank", MainActivity.WEB_VIEW_BASE_URL), started);
    }

    @Test
    public void menuPopupNavigatesHistoryAndCloses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        View menuIcon = activity.findViewById(R.id.menuIcon);
        View menuIconClose = activity.findViewById(R.id.menuIconClose);

        // While the menu popup shows, the close icon takes the menu icon's place.
        PopupWindow popup = openMenu(activity);
        assertEquals(View.VISIBLE, menuIconClose.getVisibility());
        assertEquals(View.GONE, menuIcon.getVisibility());
        View back = popup.getContentView().findViewById(R.id.back);
        View forward = popup.getContentView().findViewById(R.id.forward);
        shadow.pushEntryToHistory("https://www.adportal.example/one");
        shadow.pushEntryToHistory("https://www.adportal.example/two");
        // Two pushed entries leave one step back and none forward; the enabled states are checked
        // after a progress callback at 100.
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // Going back also dismisses the popup and flips the enabled states: at the first entry
        // only forward is possible.
        back.performClick();
        assertEquals("https://www.adportal.example/one", webView.getUrl());
        assertFalse(popup.isShowing());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        // The icon swap may come from a task posted to the main looper, so each poll idles it
        // before checking.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return menuIcon.getVisibility() == View.VISIBLE && menuIconClose.getVisibility() == View.GONE;
        });

        openMenu(activity);
        forward.performClick();
        assertEquals("https://www.adportal.example/two", webView.getUrl());

        popup = openMenu(activity);
        // Tapping the menu icon while the popup is open closes it.
        menuIcon.performClick();
        assertFalse(popup.isShowing());

        popup = openMenu(activity);
        menuIconClose.performClick();
        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, menuIcon.getVisibility());

        popup = openMenu(activity);
        // Refresh reloads the page exactly once and closes the popup.
        popup.getContentView().findViewById(R.id.refresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        assertFalse(popup.isShowing());
    }

    /**
     * Clicks the menu icon and returns the newest popup the application has shown, failing the
     * test at once if it is not showing.
     */
    private static PopupWindow openMenu(MainActivity activity) {
        activity.findViewById(R.id.menuIcon).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void shareIconOffersPortalLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.shareIcon).performClick();

        // The share icon starts a chooser rather than the send intent itself; the send intent
        // rides inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // contains, not equals: the shared text may hold more than the base URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(MainActivity.WEB_VIEW_BASE_URL));
    }

    @Test
    public void infoIconOpensInformationScreenWhoseSubscribeOpensLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.infoIcon).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InformationPopup.class.getName(), info.getComponent().getClassName());

        // Built from the started intent, as the system would launch it.
        InformationPopup popup = Robolectric.buildActivity(InformationPopup.class, info).setup().get();
        popup.findViewById(R.id.subscribe).performClick();
        Intent view = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("{Company_url}", view.getDataString());
    }
}
