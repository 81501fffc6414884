/*
 * Turns the raw orientation sensor stream into changes of a rounded screen orientation. The
 * listener built in the constructor passes each known reading to
 * OrientationUtil.computeOrientation together with the last stored value. It stores the result and
 * tells the callback only when the result differs. Nothing arrives until enable(); disable() stops
 * the stream and keeps the stored value.
 */
package com.cydelor.camera;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

import com.cydelor.util.OrientationUtil;

/**
 * Follows the device orientation sensor while enabled and reports it, rounded to 0/90/180/270,
 * each time the rounded value changes.
 */
public class OrientationTracker {
    public interface OrientationCallback {
        void onOrientationChanged(int degree);
    }

    private final OrientationEventListener listener;
    private OrientationCallback callback;
    /**
     * The last rounded value, fed back into each rounding as the previous one; it starts as
     * ORIENTATION_UNKNOWN.
     */
    private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    public OrientationTracker(Context context, Activity activity) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degree) {
                // Readings taken while the device lies flat come as ORIENTATION_UNKNOWN and leave
                // the stored value as it is.
                if (degree == ORIENTATION_UNKNOWN) {
                    return;
                }
                int rounded = OrientationUtil.computeOrientation(degree, orientation);
                if (rounded != orientation) {
                    orientation = rounded;
                    // Changes seen before setCallback still update the stored value, so they are
                    // never reported later.
                    if (callback != null) {
                        callback.onOrientationChanged(rounded);
                    }
                }
            }
        };
    }

    public void setCallback(OrientationCallback callback) {
        this.callback = callback;
    }

    public void enable() {
        listener.enable();
    }

    public void disable() {
        listener.disable();
    }
}
