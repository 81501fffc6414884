/*
 * Writes JPEG bytes to a file and registers that file in the MediaStore image table, returning the
 * new content Uri or null. saveImage runs writeBytes first and calls insertMediaStore only if the
 * write succeeds, passing an orientation read from the JPEG bytes. The camera directory paths are
 * fixed once, when the class loads, from the device model.
 */
package com.cydelor.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Storage utility to process save image.
 */
public class CameraStorage {
    /**
     * Two specific model strings map to fixed DCIM paths, and every other device uses the public
     * DCIM directory.
     */
    private static final String dcimDir = "Lenovo_A398t+".equals(DeviceInfo.getModel()) ? "/storage/sdcard1/DCIM" : "Coolpad".equals(DeviceInfo.getModel()) ? "/mnt/internal/DCIM" :
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    public static final String cameraDir = dcimDir + "/Camera";
    /**
     * Derived from the String hash of the lowercased camera directory path, so it is the same for
     * a given path.
     */
    public static final String bucketId = String.valueOf(cameraDir.toLowerCase().hashCode());

    @SuppressWarnings("deprecation")
    public static Uri saveImage(ContentResolver resolver, String filePath, long dateTaken,
                                Location loc, byte[] jpegBuffer, int width, int height) {
        // Nothing is registered if the write fails, and the method then returns null.
        boolean saveOK = writeBytes(filePath, jpegBuffer);
        if (saveOK) {
            int orientation = ExifUtil.getOrientation(jpegBuffer);
            return insertMediaStore(filePath, dateTaken, orientation, jpegBuffer.length,
                    loc, resolver);
        }
        return null;
    }

    /**
     * Returns false, after logging, on any exception while opening or writing, and any exception
     * on close is ignored.
     */
    static boolean writeBytes(String filePath, byte[] jpegBuffer) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            out.write(jpegBuffer);
            return true;
        } catch (Exception e) {
            LogUtil.logException("CameraStorage", "Failed to write image", e);
            return false;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static Uri insertMediaStore(String filePath, long dateTaken, int orientation, long length, Location loc, ContentResolver resolver) {
        // The title is the text between the last slash and the last dot: "/x/IMG_1.jpg" has its
        // slash at 2 and its dot at 8, giving title "IMG_1" and extension "jpg".
        int slashIndex = filePath.lastIndexOf('/');
        int lastIndex = filePath.lastIndexOf(".");
        String title;
        if (slashIndex + 1 < lastIndex)
            title = filePath.substring(slashIndex + 1, lastIndex);
        else
            title = filePath.substring(slashIndex + 1);
        String extension = filePath.substring(lastIndex + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // Insert into MediaStore.
        ContentValues values = new ContentValues(9);
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + "." + extension);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
        values.put(MediaStore.Images.ImageColumns.SIZE, length);
        // Location columns are added only when a location is given, which brings the values to at
        // most nine.
        if (loc != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, loc.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, loc.getLongitude());
        }
        Uri uri = null;
        try {
            // An unsupported insert is handled like a null result: it is logged and null is
            // returned.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        if (uri == null) {
            LogUtil.logError("CameraStorage", "Failed to write MediaStore");
            return null;
        }
        return uri;
    }

    public static void ensureCameraDir() {
        File file = new File(cameraDir);
        // mkdirs runs only when the directory is missing, and a failure is logged, not thrown.
        if (!file.exists() && !file.mkdirs()) {
            LogUtil.logError("CameraStorage", "Failed to create " + file.getPath());
        }
    }
}
