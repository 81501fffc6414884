package com.cydelor.common.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Usage reporting of user actions. No reporting service is behind it here: the events are logged.
 */
public class EventTracker {
    public static void logEvent(Context context, String event) {
        Log.i("EventTracker", event);
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        Log.i("EventTracker", event + " " + params);
    }
}
