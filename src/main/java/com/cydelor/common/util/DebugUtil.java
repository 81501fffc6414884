/*
 * Debug helpers: a check that passes on to ViewUtil.checkTrue, and a debug log of a String.format
 * message.
 */
package com.cydelor.common.util;

import android.util.Log;

public class DebugUtil {
    public static void assertTrue(boolean expression) {
        ViewUtil.checkTrue(expression);
    }

    public static void log(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
