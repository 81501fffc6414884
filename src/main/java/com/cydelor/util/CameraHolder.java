/*
 * A process-wide singleton that holds at most one open CameraDevice; open and release synchronize
 * on the holder.
 */
package com.cydelor.util;

import android.hardware.Camera;

import com.cydelor.util.camera.CameraDevice;

/**
 * Keeps the one open camera of the process: opening another releases it first.
 */
public class CameraHolder {
    private static CameraHolder instance = null;
    private CameraDevice device = null;

    public static synchronized CameraHolder getInstance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    public synchronized CameraDevice open(int cameraId) {
        // The previous camera is released first, because android.hardware.Camera fails to open a
        // camera that is still held.
        release();
        device = new CameraDevice(Camera.open(cameraId));
        return device;
    }

    public synchronized void release() {
        if (device != null) {
            device.getCamera().release();
            // The field is cleared so that a second release does nothing.
            device = null;
        }
    }
}
