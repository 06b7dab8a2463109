/*
 * Turns each incoming push data message into either an ad-settings update or a user notification.
 * The top-level data map is read first; its optional "message" value is parsed as a JSON object
 * that supplies the title, the description and any field missing at the top level. Each ad flag
 * found is written to the private "Preferences" store. If at least one flag was present, the
 * shared MainActivity instance reloads its ads; otherwise Utilities shows a notification carrying
 * the action value. Any exception is logged and the message is dropped.
 */
package com.renmerex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class FCMSampleListenerService extends FirebaseMessagingService {
    /**
     * Keys read from the JSON body for the notification's heading and text.
     */
    protected static final String NOTIFICATION_TITLE_TAG = "title";
    protected static final String NOTIFICATION_DESCRIPTION_TAG = "description";
    private final String TAG = FCMSampleListenerService.class.getSimpleName();
    /**
     * Payload key for the value passed along with the notification; it is looked up at the top
     * level first, then in the JSON body.
     */
    private final String ACTION_VALUE_JSON_TAG = "action_value";
    private final String IS_ADS_ENABLE = "isAdsEnabled";
    private final String IS_SHOW_INTERSTITIAL_NOW = "isShowInterstitialNow";
    private final String IS_SHOW_VIDEO_NOW = "isShowVideoNow";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The outer catch means a malformed "message" string, which makes the JSONObject
        // constructor throw, aborts the whole handler: no preference is written and nothing is
        // shown.
        try {
            // Extract the data payload from remoteMessage
            Map<String, String> data = remoteMessage.getData();
            String messageBody = "";
            String action_value = "";

            Log.e("Message: ", data.toString());
            if (data != null) {
                if (data.containsKey("message")) {
                    messageBody = data.get("message");
                }
                Log.e("Message: ", messageBody);

                // Extracting notification message from remoteMessage body
                // A data message without a message key carries its flags at the top level only.
                JSONObject jsonObject = messageBody.isEmpty() ? new JSONObject() : new JSONObject(messageBody);
                if (data.containsKey(ACTION_VALUE_JSON_TAG)) {
                    action_value = data.get(ACTION_VALUE_JSON_TAG);
                } else {
                    try {
                        // optString yields an empty string when the key is absent, so action_value
                        // stays empty rather than null.
                        action_value = jsonObject.optString(ACTION_VALUE_JSON_TAG);
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessageReceived(): " + ex.toString(), ex);
                    }
                }

                // saving ads enabling, interstitial and video parameters in common preference
                boolean isAdsEnabledExist = false, isShowInterstitialNowExist = false, isShowVideoNowExist = false;
                // All three flags share one editor on the private "Preferences" file; each commit
                // writes synchronously, so a later failure does not undo earlier flags.
                final SharedPreferences pref = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = pref.edit();

                if (data.containsKey(IS_ADS_ENABLE)) {
                    isAdsEnabledExist = true;
                    // parseBoolean gives true only for "true" in any letter case; any other text,
                    // including an empty or null value, stores false.
                    editor.putBoolean("isAdsEnabled", Boolean.parseBoolean(data.get(IS_ADS_ENABLE)));
                    editor.commit();
                } else {
                    try {
                        isAdsEnabledExist = jsonObject.has(IS_ADS_ENABLE);
                        if (isAdsEnabledExist) {
                            editor.putBoolean("isAdsEnabled", Boolean.parseBoolean(jsonObject.optString(IS_ADS_ENABLE)));
                            editor.commit();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessageReceived(): " + ex.toString(), ex);
                    }
                }

                if (data.containsKey(IS_SHOW_INTERSTITIAL_NOW)) {
                    isShowInterstitialNowExist = true;
                    // The flag is stored under "isShowIntersNow", not the payload key name, so
                    // anything reading this preference must use the shorter key.
                    editor.putBoolean("isShowIntersNow", Boolean.parseBoolean(data.get(IS_SHOW_INTERSTITIAL_NOW)));
                    editor.commit();
                } else {
                    try {
                        isShowInterstitialNowExist = jsonObject.has(IS_SHOW_INTERSTITIAL_NOW);
                        if (isShowInterstitialNowExist) {
                            editor.putBoolean("isShowIntersNow", Boolean.parseBoolean(jsonObject.optString(IS_SHOW_INTERSTITIAL_NOW)));
                            editor.commit();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessageReceived(): " + ex.toString(), ex);
                    }
                }

                if (data.containsKey(IS_SHOW_VIDEO_NOW)) {
                    isShowVideoNowExist = true;
                    editor.putBoolean("isShowVideoNow", Boolean.parseBoolean(data.get(IS_SHOW_VIDEO_NOW)));
                    editor.commit();
                } else {
                    try {
                        isShowVideoNowExist = jsonObject.has(IS_SHOW_VIDEO_NOW);
                        if (isShowVideoNowExist) {
                            editor.putBoolean("isShowVideoNow", Boolean.parseBoolean(jsonObject.optString(IS_SHOW_VIDEO_NOW)));
                            editor.commit();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessageReceived(): " + ex.toString(), ex);
                    }
                }

                // A missing title or description becomes an empty string through optString.
                String messageTitle = jsonObject.optString(NOTIFICATION_TITLE_TAG);
                String messageDescription = jsonObject.optString(NOTIFICATION_DESCRIPTION_TAG);

                // Reload ads in main activity when any ad parameter was sent
                // Other wise show Notification with " action value "
                if (isAdsEnabledExist || isShowInterstitialNowExist || isShowVideoNowExist) {
                    MainActivity.mainActivity.loadAds();
                } else {
                    Utilities.showNotification(this, messageTitle, messageDescription, action_value);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onMessageReceived(): " + ex.toString(), ex);
        }
    }
}
