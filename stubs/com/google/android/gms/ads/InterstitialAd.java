// Stand-in for Google Mobile Ads (not served here): an interstitial whose load completes later on
// the main looper, as the service's does, and whose show() opens a plain placeholder dialog once.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd {
    private final Context context;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The id is ignored here, whereas the SDK's loadAd throws when none was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        View placeholder = new View(context);
        placeholder.setBackgroundColor(Color.rgb(156, 39, 176));
        Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(placeholder);
        dialog.show();
    }
}
