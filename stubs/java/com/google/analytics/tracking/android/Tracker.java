// Stand-in for Google Analytics v2's Tracker (not served): no analytics service here, so hits only go to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private static final String TAG = "Tracker";

    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String appScreen) {
        Log.d(TAG, "view " + appScreen);
    }
}
