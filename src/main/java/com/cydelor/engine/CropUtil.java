package com.cydelor.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CropUtil {

    /**
     * Cuts rect (in the encoded picture's pixels) out of the JPEG in data and gives the cut as
     * JPEG bytes; null when there is no rect or the data does not decode.
     */
    public byte[] cropJpeg(byte[] data, RectF rect) {
        if (data == null || rect == null) {
            return null;
        }
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
            Rect r = new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
            r.intersect(0, 0, decoder.getWidth(), decoder.getHeight());
            Bitmap cut = decoder.decodeRegion(r, null);
            decoder.recycle();
            if (cut == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cut.compress(Bitmap.CompressFormat.JPEG, 95, out);
            cut.recycle();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
