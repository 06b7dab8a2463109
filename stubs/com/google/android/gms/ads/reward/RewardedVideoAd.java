// Stand-in for Google Mobile Ads (not served here): a rewarded video whose load completes later on
// the main looper; show() plays nothing but tells the listener, as the service would, that the
// video opened, started, completed and rewarded, then closed.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    /** The reward this stand-in grants for a watched video; a test may set it. */
    public static String rewardType = "coins";
    public static int rewardAmount = 10;

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Fires every callback at once, whereas the SDK fires them while the video plays.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem(rewardType, rewardAmount));
            listener.onRewardedVideoAdClosed();
        }
    }
}
