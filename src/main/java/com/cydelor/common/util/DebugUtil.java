package com.cydelor.common.util;

import android.util.Log;

public class DebugUtil {
    public static void assertTrue(boolean expression) {
        if (!expression) {
            throw new AssertionError();
        }
    }

    public static void log(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
