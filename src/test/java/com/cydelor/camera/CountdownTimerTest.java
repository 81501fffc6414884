package com.cydelor.camera;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {
    private final StringBuilder log = new StringBuilder();

    @Test
    public void ticksEachSecondToZeroAndStopCancels() {
        CountdownTimer t = new CountdownTimer(new CountdownTimer.Callback() {
            public void onStart() { log.append("s"); }
            public void onTick(int n) { log.append(n); }
            public void onFinish() { log.append("f"); }
            public boolean isBlocking() { return false; }
            public boolean isInteractive() { return true; }
            public void onCancel() { log.append("c"); }
        });
        assertFalse(t.isEnabled());
        t.setDelay(2);
        assertTrue(t.isEnabled());
        t.start();
        assertEquals("s2", log.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("s21", log.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("s210f", log.toString());
        assertFalse(t.isCounting());
        t.start();
        t.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("s210fs2c", log.toString());
    }
}
