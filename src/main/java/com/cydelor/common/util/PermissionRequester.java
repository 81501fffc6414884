package com.cydelor.common.util;

import android.app.Activity;
import android.provider.MediaStore;

import java.io.File;

public class PermissionRequester {
    /**
     * Reports how a long task (such as a download) ends, and its progress in percent on the way.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(String message);

        void onProgress(int progress);
    }

    /**
     * Removes the given photos for good: each file and its MediaStore row.
     */
    public static void deletePhotos(Activity activity, String[] paths) {
        for (String path : paths) {
            if (!new File(path).delete()) {
                LogUtil.logError("PermissionRequester", "Failed to delete " + path);
            }
            activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path});
        }
    }
}
