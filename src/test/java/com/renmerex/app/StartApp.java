/*
 * A runnable check with no assertions: it sets an ANDROID_ID, resolves the launcher activity from
 * the manifest, starts it with PortalWebServer up, and prints the content view tree plus whether
 * the push token reached the server. The launcher class is looked up by name rather than named in
 * code, so the printout follows whatever the manifest declares.
 */
package com.renmerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webserver.PortalWebServer;

/**
 * Starts the app as the launcher does, beside the server replacement, and prints its screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalWebServer server = PortalWebServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // A device has an ANDROID_ID; Robolectric's has none until it is set.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4c60");
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // asSubclass throws ClassCastException if the launcher entry names a class that is not
            // an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // A fixed wait, not a poll, so a slower registration prints false instead of failing.
            Thread.sleep(2000);
            System.out.println("Started " + launcher.getSimpleName() + ":");
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
            System.out.println("Push token registered: " + context.getSharedPreferences(MainActivity.PREFRENCE_FILE_NAME,
                    Context.MODE_PRIVATE).getBoolean(MainActivity.SN_IS_GCM_REG_ID_SENT_TO_SERVER, false));
        } finally {
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth first, indenting two more spaces per level; a GONE view with
     * id loading one level below the root prints its class name, then #loading (gone).
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        // VISIBLE adds nothing; INVISIBLE is the only remaining case.
        line += view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        // Covers TextView subclasses such as Button too, printing their text in quotes.
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            line += " loaded " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
