package com.renmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    @Test
    public void launcherOpensPortalWithDeviceId() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(MainActivity.WEB_VIEW_BASE_URL + "?devid=device-1", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.adportal.example/page"));
        assertEquals("https://www.adportal.example/page", shadow.getLastLoadedUrl());

        View progress = activity.findViewById(R.id.loading);
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
