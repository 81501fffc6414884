/*
 * Holds an image's content uri together with the thumbnail bitmap decoded for it; both are fixed
 * at construction.
 */
package com.cydelor.thumbnail;

import android.graphics.Bitmap;
import android.net.Uri;

public class ThumbnailResult {
    private final Uri uri;
    private final Bitmap bitmap;

    public ThumbnailResult(Uri uri, Bitmap bitmap) {
        this.uri = uri;
        this.bitmap = bitmap;
    }

    public Uri getUri() {
        return uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
