package com.cydelor.common.stat;

import android.content.Context;
import android.util.Log;

/**
 * Usage statistics. No statistics service is behind it here: the events are logged.
 */
public class EventLogger {
    public static void onEvent(Context context, String event) {
        Log.i("EventLogger", event);
    }
}
