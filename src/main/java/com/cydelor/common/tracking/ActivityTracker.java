package com.cydelor.common.tracking;

import android.app.Activity;
import android.util.Log;

/**
 * Usage reporting of screen visits. No reporting service is behind it here: the visits are logged.
 */
public class ActivityTracker {
    public static void onCreate(Activity activity) {
        log("create", activity);
    }

    public static void onResume(Activity activity) {
        log("resume", activity);
    }

    public static void onPause(Activity activity) {
        log("pause", activity);
    }

    private static void log(String event, Activity activity) {
        Log.i("ActivityTracker", event + " " + activity.getClass().getSimpleName());
    }
}
