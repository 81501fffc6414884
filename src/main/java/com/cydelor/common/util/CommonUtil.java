package com.cydelor.common.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.cydelor.util.StorageUtil;

import java.io.File;

public class CommonUtil {
    public enum TYPE {
        CAMERA
    }

    /**
     * A check: false throws.
     */
    public static void checkTrue(boolean expression) {
        ViewUtil.checkTrue(expression);
    }

    /**
     * Returns false on any write error.
     */
    public static boolean writeFile(byte[] data, String fileName) {
        return CameraStorage.writeBytes(fileName, data);
    }

    /**
     * An image capture intent whose "output" extra names a new JPEG file in the camera folder.
     */
    public static Intent createCaptureIntent(TYPE type) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = StorageUtil.getImagePath(System.currentTimeMillis());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        return intent;
    }

    /**
     * The share intents carry file:// Uris; from API 24 the default VM policy would refuse them
     * when they leave the app.
     */
    public static void beforeShare() {
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }
}
