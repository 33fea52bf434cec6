package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (Play services analytics is not served here). Hits
 * are accepted and dropped: nothing is sent anywhere.
 */
public class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
