// Stand-in for Firebase Cloud Messaging's message (not served here): carries the data map that the
// messaging service delivers.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    /**
     * This stub builds a message from a plain map; Firebase uses a Bundle or
     * RemoteMessage.Builder.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
