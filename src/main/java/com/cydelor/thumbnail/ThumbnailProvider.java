/*
 * Queries MediaStore for external images, takes the first row of a newest-first order, and returns
 * that image's content uri with a thumbnail that BitmapUtil decodes from its file path.
 */
package com.cydelor.thumbnail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.cydelor.common.util.BitmapUtil;

/**
 * Finds MediaStore's newest image and decodes a small thumbnail of it.
 */
public class ThumbnailProvider {
    private static final int THUMBNAIL_SIZE = 160;

    /* null when there is no image */
    public ThumbnailResult loadLatest(Context context, ContentResolver resolver) {
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Rows are ordered newest first by DATE_TAKEN; among equal dates, the higher _ID comes
        // first.
        Cursor cursor = resolver.query(base,
                new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA}, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Columns follow the projection order: 0 is _ID, which is appended to the base uri,
            // and 1 is the file path.
            Uri uri = ContentUris.withAppendedId(base, cursor.getLong(0));
            return new ThumbnailResult(uri, BitmapUtil.decodeFile(cursor.getString(1), THUMBNAIL_SIZE));
        } finally {
            // Runs on every exit from the try block, including the return for an empty result.
            cursor.close();
        }
    }
}
