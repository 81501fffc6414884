package com.cydelor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon that turns against the device orientation so that it stays upright for the user.
 */
public class RotateImageView extends ImageView {
    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* degrees: device orientation, 0/90/180/270 */
    public void setOrientation(int degrees, boolean animate) {
        float current = getRotation();
        // turn the short way to -degrees
        float delta = ((-degrees - current) % 360 + 540) % 360 - 180;
        animate().cancel();
        if (animate) {
            animate().rotation(current + delta).setDuration(200L).start();
        } else {
            setRotation(current + delta);
        }
    }
}
