/*
 * Puts a given thumbnail bitmap on an image view; bindView can swap the view, which has to be an
 * ImageView.
 */
package com.cydelor.thumbnail;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the newest photo's thumbnail on the gallery button.
 */
public class ThumbnailLoader {
    private final Resources resources;
    private ImageView view;

    public ThumbnailLoader(Resources resources, View view, ContentResolver resolver) {
        this.resources = resources;
        bindView(view);
    }

    public void bindView(View view) {
        this.view = (ImageView) view;
    }

    public void updateThumbnail(Uri uri, Bitmap thumbnail, boolean animate) {
        // The thumbnail is wrapped in a BitmapDrawable built with the stored resources, so it is
        // scaled for the screen density.
        view.setImageDrawable(new BitmapDrawable(resources, thumbnail));
    }
}
