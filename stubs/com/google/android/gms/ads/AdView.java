// Stand-in for Google Mobile Ads (not served here): a banner slot that serves no real ads;
// loadAd fills it with a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requests no ad, unlike the SDK, and only paints the background.
     */
    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.rgb(255, 193, 7));
    }
}
