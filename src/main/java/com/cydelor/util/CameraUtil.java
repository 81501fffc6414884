package com.cydelor.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.cydelor.common.util.CameraStorage;
import com.cydelor.util.camera.CameraDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtil {

    /**
     * Opens the camera facing the given way. Throws when there is none or it cannot be opened.
     */
    public static CameraDevice openCamera(Activity activity, int facing) {
        return CameraHolder.getInstance().open(getCameraId(facing));
    }

    private static int getCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        throw new RuntimeException("no camera facing " + facing);
    }

    private static Camera.CameraInfo getCameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(facing), info);
        return info;
    }

    /* 照片完整路径: DCIM/Camera/IMG_日期_时间.jpg */
    public static String generateFileName(long dateTaken) {
        String name = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(dateTaken));
        return CameraStorage.cameraDir + "/" + name + ".jpg";
    }

    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The preview display orientation for a display turned by displayRotation degrees; the front
     * camera's preview is mirrored, so its angle is counted the other way.
     */
    public static int computeCameraRotation(int displayRotation, int facing) {
        Camera.CameraInfo info = getCameraInfo(facing);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + displayRotation) % 360) % 360;
        }
        return (info.orientation - displayRotation + 360) % 360;
    }

    /**
     * The JPEG rotation that makes the photo upright for a device held at the given orientation.
     */
    public static int computePictureRotation(int facing, int orientation) {
        Camera.CameraInfo info = getCameraInfo(facing);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }
}
