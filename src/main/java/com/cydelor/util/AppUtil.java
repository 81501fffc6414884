package com.cydelor.util;

import android.content.Context;

public class AppUtil {
    /**
     * The purchase check for removing the watermark. This build has no billing service, so nothing
     * can have been bought: the answer is false.
     */
    public static boolean isWatermarkFree(Context context) {
        return false;
    }
}
