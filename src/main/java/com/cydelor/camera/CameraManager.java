/*
 * Keeps one shared holder for the camera screen's settings, stored in the private "camera_pref"
 * preferences, plus a check for any camera on the device. The first getInstance call builds the
 * holder from the application context. Later calls return that same holder, whatever context they
 * pass.
 */
package com.cydelor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

/**
 * The camera's stored settings (delay, touch capture) and whether the device has a camera.
 */
public class CameraManager {
    private static CameraManager instance = null;
    private SharedPreferences preferences;

    private CameraManager(Context context) {
        preferences = context.getSharedPreferences("camera_pref", Context.MODE_PRIVATE);
    }

    public static synchronized CameraManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the shared holder does not keep the calling
            // activity alive.
            instance = new CameraManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isCameraAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }

    /* 倒计时秒数, 0 为不倒计时 */
    public int getDelayTime() {
        return preferences.getInt("delay_time", 0);
    }

    public void setDelayTime(int seconds) {
        // apply() writes to disk in the background, but a getDelayTime call right after already
        // sees the new value.
        preferences.edit().putInt("delay_time", seconds).apply();
    }

    public boolean isTouchCaptureEnabled() {
        return preferences.getBoolean("touch_capture", false);
    }

    public void setTouchCaptureEnabled(boolean enabled) {
        preferences.edit().putBoolean("touch_capture", enabled).apply();
    }
}
