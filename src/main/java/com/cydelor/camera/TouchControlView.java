/*
 * Once a listener is set, this view catches every touch on it and reports it in the listener's
 * terms. A press records the start point and clears moved. Travel past the touch slop, or a second
 * finger, marks the gesture as moved. When sliding is on, each later one-finger move reports its
 * vertical step as a share of the height. Lifting the finger reports whether the gesture stayed a
 * click, and then a tap if clicks are on.
 */
package com.cydelor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A transparent layer over the preview that turns touches into taps, slides and pointer counts.
 */
public class TouchControlView extends View {
    public interface TouchControlListener {
        /* value: the vertical move as a share of the view height since the last report */
        void onSlide(float value, boolean isUp);

        void onSingleTap();

        void onPointerCount(int num);

        void onTouchUp(boolean isClick);

        void onTouchDown();
    }

    private TouchControlListener listener;
    private boolean clickEnabled = false;
    private boolean scrollEnabled = false;
    private final int touchSlop;
    private float downY, lastY;
    private boolean moved;

    public TouchControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTouchControlListener(TouchControlListener listener) {
        this.listener = listener;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            // Without a listener, the default View handling applies.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                moved = false;
                listener.onTouchDown();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes the gesture count as moved, so its lift is never a click.
                moved = true;
                listener.onPointerCount(event.getPointerCount());
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical travel from the press counts, so a sideways drag can still end as
                // a click.
                if (Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                // Example: with a height of 1000, a finger moving up from y 400 to 380 gives
                // onSlide(0.02, true). lastY updates even when nothing is reported, so each step
                // is measured from the latest point.
                if (moved && scrollEnabled && event.getPointerCount() == 1 && getHeight() > 0) {
                    float dy = lastY - event.getY();
                    listener.onSlide(Math.abs(dy) / getHeight(), dy > 0);
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchUp(!moved);
                if (!moved && clickEnabled) {
                    listener.onSingleTap();
                }
                break;
        }
        // Returning true claims every event, so the moves and the lift of this gesture keep coming
        // to this view.
        return true;
    }
}
