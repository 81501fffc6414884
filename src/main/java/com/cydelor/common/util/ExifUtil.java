/*
 * Reads the rotation a JPEG asks for from its EXIF orientation tag, so that callers can turn the
 * picture upright.
 */
package com.cydelor.common.util;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExifUtil {
    /**
     * The EXIF orientation of a JPEG in degrees: 0, 90, 180 or 270. No tag or unreadable data gives 0.
     */
    public static int getOrientation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // Mirrored orientations, and any value other than the three rotations, fall to the
            // default and give 0, just as a missing tag does.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
