package com.cydelor.util;

import com.cydelor.common.util.CameraStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtil {
    /**
     * A JPEG path in the camera folder named from the time, e.g. ".../Camera/IMG_20240131_235959.jpg".
     */
    public static String getImagePath(long time) {
        String name = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US).format(new Date(time));
        return CameraStorage.cameraDir + "/" + name + ".jpg";
    }
}
