package com.cydelor.util;

public class StorageUtil {
    /**
     * A new JPEG path in the camera folder, named from the time as the camera names its photos.
     */
    public static String getImagePath(long time) {
        return CameraUtil.generateFileName(time);
    }
}
