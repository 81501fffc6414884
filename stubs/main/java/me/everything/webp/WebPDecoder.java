package me.everything.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the WebP decoder library (no registry serves it): the platform decodes WebP
 * itself, so this hands the bytes on to BitmapFactory.
 */
public class WebPDecoder {
    private static WebPDecoder instance;

    public static synchronized WebPDecoder getInstance() {
        if (instance == null) {
            instance = new WebPDecoder();
        }
        return instance;
    }

    public Bitmap decodeWebP(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPremultiplied = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
