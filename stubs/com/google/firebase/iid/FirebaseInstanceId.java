// Stand-in for Firebase Instance ID (not served here): gives this app instance's token, made once
// at random and then kept, as the service would issue it.
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase's before it issues a token.
     */
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }
}
