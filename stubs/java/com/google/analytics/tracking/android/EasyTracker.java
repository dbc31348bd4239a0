// Stand-in for Google Analytics v2's EasyTracker (not served): no analytics service here, so hits only go to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();
    private static Tracker sTracker;

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return sInstance;
    }

    /** null until setContext has been called. */
    public static Tracker getTracker() {
        return sTracker;
    }

    public void setContext(Context context) {
        if (sTracker == null) {
            sTracker = new Tracker();
        }
    }

    public void activityStart(Activity activity) {
        if (sTracker != null) {
            sTracker.sendView(activity.getClass().getName());
        }
    }

    public void activityStop(Activity activity) {
    }
}
