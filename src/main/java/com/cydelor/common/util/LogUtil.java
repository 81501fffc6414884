/*
 * Thin wrappers around the Android log, plus named stopwatches kept in one shared map. startTimer
 * records the elapsed-realtime clock under a name, and stopTimer removes that entry and logs the
 * time passed.
 */
package com.cydelor.common.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

public class LogUtil {
    private static final HashMap<String, Long> timers = new HashMap<>();

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * Both timer methods lock the class, because the map is shared across threads.
     */
    public static synchronized void startTimer(String name) {
        // Starting a name again before stopping it restarts its clock.
        timers.put(name, SystemClock.elapsedRealtime());
    }

    /**
     * Logs the milliseconds since startTimer(name). A name that was never started logs nothing.
     */
    public static synchronized void stopTimer(String name) {
        Long start = timers.remove(name);
        if (start != null) {
            Log.d("LogUtil", name + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
