package com.renmerex.app;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives Firebase instance ID token refreshes.
 */
public class FCMSampleInstanceIDListenerService extends FirebaseInstanceIdService {

    public FCMSampleInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {

        // Get the refreshed token from the library and hand it to Utilities

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The new token is handed to Utilities on each refresh; this service only forwards it.
        Utilities.getGCMRegistrationToken(refreshedToken, this);
        Log.e("IcmSampleInstanceI: ", "refreshedToken received");
    }
}
