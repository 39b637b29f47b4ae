/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves. There is no analytics
 * server here: it logs the hits that it would send.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        int auto = res.getIdentifier("ga_autoActivityTracking", "bool", pkg);
        if (auto != 0 && res.getBoolean(auto)) {
            int trackingId = res.getIdentifier("ga_trackingId", "string", pkg);
            Log.i(TAG, "screen view " + activity.getClass().getName() + " for "
                    + (trackingId == 0 ? null : res.getString(trackingId)));
        }
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activity stopped " + activity.getClass().getName());
    }
}
