/*
 * Hosts a web portal in a WebView and surrounds it with banner, interstitial and rewarded-video
 * ads from the Google Mobile Ads SDK. onCreate does one of two things. It either hands a
 * notification's link to the browser and finishes, or it wires up the views, loads the portal with
 * the device ID as a query parameter, calls loadAds and requests a registration token. The token
 * is requested only when the preference file says none has been sent yet. That preference file
 * holds the flags that decide which ads load, and the interstitial and video paths clear their
 * one-shot flags once shown. A popup menu steps through the WebView history, and a video reward is
 * posted to a server on a background thread.
 */
package com.renmerex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.LinkedHashMap;

/**
 * Registers itself as click listener for the toolbar icons and the popup menu items, and as the
 * rewarded video listener, so onClick and the onRewarded callbacks below receive those events.
 */
public class MainActivity extends Activity implements View.OnClickListener, RewardedVideoAdListener {

    /**
     * Set in onCreate of an instance that shows the portal and cleared in that instance's onDestroy,
     * so it is null whenever no such instance is alive.
     */
    protected static MainActivity mainActivity;

    protected static final int LOLLIPOP_API_LEVEL = 21;
    /**
     * The base address gets the devid parameter in onCreate but is used bare by the title click
     * and the share text; the notification tag names the intent extra carrying a link to open
     * outside the app.
     */
    protected static final String WEB_VIEW_BASE_URL = "https://www.adportal.example/",
            NOTIFICATION_CLICK_URL_BUNDLE_TAG = "NotificationClickURL";

    /**
     * Keys of boolean flags in the preference file: the first lets banner and interstitial ads
     * load, the other two request a one-off interstitial or rewarded video and are reset to false
     * once that ad is shown.
     */
    protected static final String IS_ADS_ENABLED = "isAdsEnabled",
            IS_SHOW_INTERSTITIAL_NOW = "isShowIntersNow",
            IS_SHOW_VIDEO_NOW = "isShowVideoNow";

    private final String TAG = "MainActivity";

    protected static final String PREFRENCE_FILE_NAME = "Preferences";

    /**
     * Assigned by loadVideoAds and read in onRewardedVideoAdLoaded to clear the video flag;
     * onCreate and the other loaders use local variables of the same name instead.
     */
    SharedPreferences sharedPreferences;

    /**
     * Built anew each time the menu opens and null until the first opening, which is why
     * dismissPopupWindow and onClick check it before use.
     */
    PopupWindow popupWindow;
    View popupView;
    LinearLayout mainView;
    AdView adView;
    /**
     * menuIcon and menuIconClose swap visibility to show whether the menu popup is open.
     */
    ImageView menuIcon, shareIcon, infoIcon, menuIconClose;
    LinearLayout customAdLayout;
    WebView webView;
    ProgressBar progressBar;
    /**
     * back, forward and refresh live in popupView and stay null until the menu first opens, so
     * enableDisableBackForwardMenus skips them before then.
     */
    TextView appTitle, back, forward, refresh;

    private final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    private final String VIDEO_AD_UNIT_ID = "YOUR_VIDEO_AD_UNIT_ID";
    private InterstitialAd interstitial;
    /**
     * Endpoint that onRewarded posts the reward details to.
     */
    protected static final String REPORT_VIDEO_API = "https://www.adportal.example//adcompleted.php";

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Name of a file in app-private storage that onDestroy deletes.
     */
    protected static final String INTERSTITIAL_AD_IMAGE = "InterstitialAd.png";

    byte[] interstitialImage;

    /**
     * Read by loadGoogleBannerAds: while it equals 1, its starting value, the banner loads even
     * when the ads flag is off.
     */
    public static int loadbanner = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged rather than rethrown, so onCreate returns with only
        // the views set up before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            MobileAds.initialize(this, BANNER_AD_UNIT_ID);

            boolean loadWebView = true;

            // A non-empty NotificationClickURL extra means a notification started the activity:
            // the link goes to the browser, the activity finishes, and the portal setup below is
            // skipped.
            Bundle bundle = getIntent().getExtras();
            if(bundle != null){
                String urlLink = bundle.getString(NOTIFICATION_CLICK_URL_BUNDLE_TAG);
                if(!TextUtils.isEmpty(urlLink)){
                    loadWebView = false;
                    handleNotificationAction(urlLink);
                }
            }

            if(loadWebView) {
                // Only an instance that shows the portal takes the static reference; one that
                // opens a notification's link and finishes leaves it to the live portal.
                mainActivity = this;

                mainView = findViewById(R.id.mainView);
                adView = findViewById(R.id.adView);
                customAdLayout = findViewById(R.id.customAdLayout);
                menuIcon = findViewById(R.id.menuIcon);
                menuIconClose = findViewById(R.id.menuIconClose);
                webView = findViewById(R.id.webView);
                appTitle = findViewById(R.id.appTitle);
                progressBar = findViewById(R.id.loading);
                shareIcon = findViewById(R.id.shareIcon);
                infoIcon = findViewById(R.id.infoIcon);

                appTitle.setOnClickListener(this);
                menuIcon.setOnClickListener(this);
                menuIconClose.setOnClickListener(this);
                shareIcon.setOnClickListener(this);
                infoIcon.setOnClickListener(this);

                // The menu layout is inflated once here and reused by every PopupWindow that
                // onClick creates; its back, forward and refresh views are looked up lazily there.
                LayoutInflater layoutInflater
                        = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                popupView = layoutInflater.inflate(R.layout.menu_popup, null);

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setBuiltInZoomControls(true);
                // The device ID is the same value onRewarded later sends under devid.
                webView.loadUrl(WEB_VIEW_BASE_URL + "?devid="+Utilities.getUniqueDeviceID(this));

                // Returning true after loading the URL in this same WebView keeps every link
                // navigation inside the app instead of handing it to a browser.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        webView.loadUrl(url);
                        return true;
                    }
                });

                // Below 100 the bar shows its progress; at 100 it hides and the back and forward
                // items are re-enabled or disabled, since a finished load changes the history.
                webView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);
                        if (progress >= 100) {
                            progressBar.setVisibility(View.GONE);
                            enableDisableBackForwardMenus();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);
                        }
                    }
                });

                loadAds();

                // The flag is read with default false, so on a first run, before anything has set
                // it, a token request is always made.
                SharedPreferences sharedPreferences = getSharedPreferences(PREFRENCE_FILE_NAME, MODE_PRIVATE);
                boolean isGcmRegIDSentToServer = sharedPreferences.getBoolean(SN_IS_GCM_REG_ID_SENT_TO_SERVER, false);

                if (!isGcmRegIDSentToServer) {
                    Utilities.getGCMRegistrationToken("", MainActivity.this);
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "onCreate(): "+e.toString());
        }
    }

    /**
     * Opens the link through Utilities and finishes, so this instance never shows the portal;
     * onCreate has already skipped its view setup.
     */
    private void handleNotificationAction(String urlLink){
        try{
            Utilities.openURLInBrowser(urlLink, MainActivity.this);
            finish();
        }
        catch (Exception e){
            Log.e(TAG, "handleNotificationAction(): "+e.toString());
        }
    }

    /**
     * Posts all three loaders to the UI thread, where the ad views and ad objects are created and
     * shown, so callers on any thread can use it.
     */
    public void loadAds(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadGoogleBannerAds();
                loadGoogleInterstitialAds();
                loadVideoAds();
            }
        });
    }

    private void loadGoogleBannerAds(){
        try{
            SharedPreferences sharedPreferences = getSharedPreferences(PREFRENCE_FILE_NAME, MODE_PRIVATE);
            boolean isAdsEnabled = sharedPreferences.getBoolean(IS_ADS_ENABLED, false);
            // Example: with isAdsEnabled false and loadbanner at 1 the banner still loads; it is
            // hidden only when the flag is false and loadbanner differs from 1.
            if(isAdsEnabled || loadbanner==1){

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }
            else {
                adView.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            Log.e(TAG, "loadGoogleBannerAds(): "+e.toString());
        }
    }

    private void loadGoogleInterstitialAds(){
        try{
            final SharedPreferences sharedPreferences = getSharedPreferences(PREFRENCE_FILE_NAME, MODE_PRIVATE);
            final boolean isAdsEnabled = sharedPreferences.getBoolean(IS_ADS_ENABLED, false);
            final boolean isShowIntersNow = sharedPreferences.getBoolean(IS_SHOW_INTERSTITIAL_NOW, false);
            // A new InterstitialAd is built on every call; with isShowIntersNow true but ads
            // disabled it loads once, and clearing the flag below makes later calls skip it.
            if(isAdsEnabled || isShowIntersNow){
                interstitial = new InterstitialAd(MainActivity.this);
                interstitial.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
                final AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                // The ad is shown as soon as it finishes loading, not on a user action.
                interstitial.setAdListener(new AdListener(){
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if(interstitial != null){
                            if(interstitial.isLoaded()){
                                interstitial.show();
                                // Only the one-shot flag is cleared, so while isAdsEnabled is true
                                // each loadAds call loads and shows another interstitial.
                                if(isShowIntersNow) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean(IS_SHOW_INTERSTITIAL_NOW, false);
                                    editor.commit();
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // A failed load is only logged; nothing is retried until loadAds runs
                        // again.
                        Log.d(TAG, "errorCode: "+errorCode);
                    }
                });
            }
        }
        catch (Exception e){
            Log.e(TAG, "loadGoogleInterstitialAds(): "+e.toString());
        }
    }

    private void loadVideoAds(){
        try{
            // Kept in the field so onRewardedVideoAdLoaded can clear IS_SHOW_VIDEO_NOW through it
            // later.
            sharedPreferences = getSharedPreferences(PREFRENCE_FILE_NAME, MODE_PRIVATE);
            boolean isShowVideoNow = sharedPreferences.getBoolean(IS_SHOW_VIDEO_NOW, false);
            if(isShowVideoNow){
                // The video loads only while the one-shot flag is set, and this activity receives
                // its load, reward and other callbacks.
                mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
                mRewardedVideoAd.setRewardedVideoAdListener(this);
                mRewardedVideoAd.loadAd(VIDEO_AD_UNIT_ID, new AdRequest.Builder().build());
            }
        }
        catch (Exception e){
            Log.e(TAG, "loadVideoAds(): "+e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        try{
            // Dispatches on the tapped view's ID, covering both the toolbar icons and the popup's
            // back, forward and refresh items.
            int id = v.getId();
            if (id == R.id.appTitle) {
                if(webView != null) {
                    // Returns to the portal's start page; this URL carries no devid parameter,
                    // unlike the one onCreate loads.
                    webView.loadUrl("about:blank");
                    webView.loadUrl(WEB_VIEW_BASE_URL);
                }
            } else if (id == R.id.menuIcon) {
                // A tap while the popup is showing only dismisses it; otherwise a new popup is
                // built and shown.
                boolean openPopup = true;
                if(popupWindow != null) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        openPopup = false;
                    }
                }
                if(openPopup){
                    if(back == null) {
                        back = popupView.findViewById(R.id.back);
                    }
                    if(forward == null) {
                        forward = popupView.findViewById(R.id.forward);
                    }
                    if(refresh == null) {
                        refresh = popupView.findViewById(R.id.refresh);
                    }
                    // Listeners are set on every opening, which is harmless because the views are
                    // reused.
                    back.setOnClickListener(this);
                    forward.setOnClickListener(this);
                    refresh.setOnClickListener(this);

                    int marginFromBottom = 10;
                    int[] location = new int[2];

                    menuIcon.getLocationOnScreen(location);

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // screen height not covered by the main view
                    int popupHeight = metrics.heightPixels - mainView.getMeasuredHeight();

                    // 150 dp wide via convertToPx; the transparent background together with
                    // outside touch lets a tap outside the popup close it.
                    popupWindow = new PopupWindow(popupView, convertToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindow.setOutsideTouchable(true);
                    // Example: icon at screen y 1700, screen 1920 px high, main view 1800 px gives
                    // popupHeight 120 and a y offset of 1700 - 130 = 1570.
                    popupWindow.showAsDropDown(menuIcon, location[0] ,location[1] - (popupHeight+marginFromBottom));
                    // After every dismissal a background thread waits one second, then on the UI
                    // thread switches from the close icon back to the menu icon.
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    menuIconClose.setVisibility(View.GONE);
                                                    menuIcon.setVisibility(View.VISIBLE);
                                                }
                                                catch (Exception e){
                                                    Log.e(TAG, "onClick(): "+e.toString());
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e){
                                        Log.e(TAG, "onClick(): "+e.toString());
                                    }
                                }
                            }).start();
                        }
                    });
                }
                // Runs on both paths: after opening, the close icon shows; after dismissing via
                // menuIcon, the dismiss listener restores menuIcon a second later.
                menuIconClose.setVisibility(View.VISIBLE);
                menuIcon.setVisibility(View.GONE);
            } else if (id == R.id.menuIconClose) {
                // Restores the menu icon at once; the dismiss listener's delayed restore later
                // sets the same state again.
                dismissPopupWindow();
                menuIconClose.setVisibility(View.GONE);
                menuIcon.setVisibility(View.VISIBLE);
            } else if (id == R.id.back) {
                // Navigates, closes the menu and updates the items; onProgressChanged updates them
                // again when the page completes.
                webView.goBack();
                dismissPopupWindow();
                enableDisableBackForwardMenus();
            } else if (id == R.id.forward) {
                webView.goForward();
                dismissPopupWindow();
                enableDisableBackForwardMenus();
            } else if (id == R.id.refresh) {
                webView.reload();
                dismissPopupWindow();
            } else if (id == R.id.shareIcon) {
                share();
            } else if (id == R.id.infoIcon) {
                showInformationPopup();
            }
        }
        catch (Exception e){
            Log.e(TAG, "onClick(): "+e.toString());
        }
    }

    /**
     * Does nothing when the popup was never built or is already closed, so onDestroy and the menu
     * items can call it unconditionally.
     */
    private void dismissPopupWindow(){
        try{
            if(popupWindow != null)
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
        }
        catch (Exception e){
            Log.e(TAG, "dismissPopupWindow(): "+e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            deleteFile(INTERSTITIAL_AD_IMAGE);
            dismissPopupWindow();
            // Clears the static reference only if it still points here, so destroying a
            // notification-handling instance, which never set it, leaves the live portal's
            // reference in place.
            if (mainActivity == this)
                mainActivity = null;
        }
        catch (Exception e){
            Log.e(TAG, "onDestroy(): "+e.toString());
        }
    }

    /**
     * Syncs the popup's back and forward items with the WebView history; items not yet looked up
     * are skipped.
     */
    private void enableDisableBackForwardMenus(){
        try{
            if(webView != null) {
                if (back != null) {
                    if (webView.canGoBack()) {
                        back.setEnabled(true);
                    } else {
                        back.setEnabled(false);
                    }
                }

                if (forward != null) {
                    if (webView.canGoForward()) {
                        forward.setEnabled(true);
                    } else {
                        forward.setEnabled(false);
                    }
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "enableDisableBackForwardMenus(): "+e.toString());
        }
    }

    private void showInformationPopup(){
        Intent intent = new Intent(this, InformationPopup.class);
        startActivity(intent);
    }

    private void share(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "Quality Marketing Resources for Busy Marketers. "+WEB_VIEW_BASE_URL+".");
        startActivity(Intent.createChooser(intent, getText(R.string.share_title).toString()));
    }

    /**
     * Rounds to the nearest pixel: 150 dp at density 2.75 gives 412.5 + 0.5 = 413 px.
     */
    public int convertToPx(int dp){
        float d =  getResources().getDisplayMetrics().density;
        return (int)((dp * d) + 0.5f);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the video if ready, then clears the one-shot flag through the field set in
        // loadVideoAds; the flag is cleared even when isLoaded returns false.
        if(mRewardedVideoAd.isLoaded()){
            mRewardedVideoAd.show();
        }
        try{
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(IS_SHOW_VIDEO_NOW, false);
            editor.commit();
        }
        catch (Exception e){
            Log.e(TAG, "onRewardedVideoAdLoaded(): "+e.toString());
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(final RewardItem rewardItem) {
        // The POST runs on a new thread to keep the network call off the UI thread; LinkedHashMap
        // keeps the insertion order devid, adId, adType, adRewardPoints when iterated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedHashMap<String, String> postParameters = new LinkedHashMap<String, String>();
                postParameters.put(DEVICE_ID_PARAMETER, Utilities.getUniqueDeviceID(MainActivity.this));
                postParameters.put(AD_ID_PARAMETER, VIDEO_AD_UNIT_ID);
                postParameters.put(AD_TYPE_PARAMETER, rewardItem.getType());
                postParameters.put(AD_REWARD_PARAMETER, rewardItem.getAmount()+"");

                Utilities.sendHttpsPOSTRequest(REPORT_VIDEO_API, postParameters);
            }
        }).start();

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * The ad parameter names and devid are used by onRewarded; the registration endpoint and other
     * names are shared constants for the token flow.
     */
    protected static final String GCM_REG_API = "https://www.adportal.example/registerappuser.php",
            AD_ID_PARAMETER = "adId", AD_TYPE_PARAMETER = "adType", AD_REWARD_PARAMETER = "adRewardPoints",
    DEVICE_ID_PARAMETER = "devid";

    protected static final String SUCCESS = "Success";

    /**
     * Preference keys for registration state; onCreate reads SN_IS_GCM_REG_ID_SENT_TO_SERVER to
     * decide whether to request a token.
     */
    protected static final String SN_GCM_REG_ID = "GcmRegID", SN_IS_GCM_REG_ID_RECEIVED="IsGcmRegIDReceived",
            SN_IS_GCM_REG_ID_SENT_TO_SERVER="IsGcmRegIDSentToServer", NAME_PARAMETER = "name",
            PACKAGE_PARAMETER = "appid", GCM_REG_ID_PARAMETER = "regId", GCM_EMAIL_PARAMETER = "email";

}
