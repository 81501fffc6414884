package com.cydelor.util;

import android.view.OrientationEventListener;

public class OrientationUtil {
    /* 超出 45 度边界这么多才换方向, 防止在边界来回跳 */
    private static final int HYSTERESIS = 5;

    /**
     * Rounds a sensor reading to 0/90/180/270. The previous value is kept until the reading is
     * more than 45 + HYSTERESIS degrees away from it; -1 (unknown) always takes the new value.
     */
    public static int computeOrientation(int orientation, int previous) {
        if (previous != OrientationEventListener.ORIENTATION_UNKNOWN) {
            int dist = Math.abs(orientation - previous);
            dist = Math.min(dist, 360 - dist);
            if (dist < 45 + HYSTERESIS) {
                return previous;
            }
        }
        return ((orientation + 45) / 90 * 90) % 360;
    }
}
