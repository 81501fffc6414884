package com.cydelor.share.module.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.cydelor.common.util.CameraStorage;
import com.cydelor.common.util.ToastUtil;
import com.cydelor.makeup.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Share actions that work from the image file itself: a copy in the album, or the system chooser.
 * A single instance is kept, and each getInstance call re-points it at the given activity.
 */
public class ImageShareHelper {
    private static ImageShareHelper instance = null;
    private Activity activity;

    public static ImageShareHelper getInstance(Activity activity) {
        if (instance == null)
            instance = new ImageShareHelper();
        instance.activity = activity;
        return instance;
    }

    /**
     * Copies the file into the camera album under a new name and adds its MediaStore row.
     */
    public void saveToAlbum(String path) {
        File src = new File(path);
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        long now = System.currentTimeMillis();
        CameraStorage.ensureCameraDir();
        String dest = CameraStorage.cameraDir + "/" + (dot > 0 ? name.substring(0, dot) : name) + "_" + now
                + (dot > 0 ? name.substring(dot) : ".jpg");
        Uri uri = null;
        try {
            byte[] data = new byte[(int) src.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(src));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            uri = CameraStorage.saveImage(activity.getContentResolver(), dest, now, null, data, 0, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ToastUtil.showResToast(activity, uri != null ? R.string.share_album_saved : R.string.share_album_failed);
    }

    public void shareToOther(String path) {
        Uri uri = FileProvider.getUriForFile(activity, "com.cydelor.makeup.provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.share_send_to)));
    }
}
