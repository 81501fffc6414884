package com.cydelor.camera;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down from the set delay, ticking once a second on the main thread down to 0. stop()
 * cancels; a countdown that reaches 0 while still running finishes.
 */
public class CountdownTimer {
    public interface Callback {
        void onStart();

        void onTick(int remainingSeconds);

        void onFinish();

        boolean isBlocking();

        boolean isInteractive();

        void onCancel();
    }

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int delay = 0;
    private int remaining = 0;
    private boolean counting = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining--;
            callback.onTick(remaining);
            // onTick(0) may have stopped the timer (the shot was taken), then nothing follows.
            if (counting) {
                if (remaining > 0) {
                    handler.postDelayed(this, 1000L);
                } else {
                    counting = false;
                    callback.onFinish();
                }
            }
        }
    };

    public CountdownTimer(Callback callback) {
        this.callback = callback;
    }

    public void setDelay(int seconds) {
        delay = seconds;
    }

    public boolean isEnabled() {
        return delay > 0;
    }

    public boolean isCounting() {
        return counting;
    }

    public void start() {
        counting = true;
        remaining = delay;
        callback.onStart();
        callback.onTick(remaining);
        handler.postDelayed(tick, 1000L);
    }

    public void stop() {
        if (counting) {
            counting = false;
            handler.removeCallbacks(tick);
            callback.onCancel();
        }
    }
}
