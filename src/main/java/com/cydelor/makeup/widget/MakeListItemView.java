/*
 * setItem picks one of three looks from the item's type and the downloading flag: a local pack
 * shows its thumb.png read through MaterialFileReader, an online pack shows the placeholder and
 * the download icon, and a downloading pack shows the progress bar with no icon. Download progress
 * is pushed in separately through setDownloadProgress while the bar is visible.
 */
package com.cydelor.makeup.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydelor.makeup.R;
import com.cydelor.makeup.data.MakeupItem;
import com.cydelor.makeup.data.OnlineMakeupItem;
import com.cydelor.util.MaterialFileReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A cell of the makeup list: the pack's thumbnail and name. A pack that is still online shows a
 * placeholder and the download icon; while it downloads, a progress bar.
 */
public class MakeListItemView extends FrameLayout {
    private ImageView thumbView;
    private TextView nameView;
    private ImageView downIcon;
    private ProgressBar progressBar;

    public MakeListItemView(Context context) {
        super(context);
        inflate(context, R.layout.makeup_list_item, this);
        thumbView = (ImageView) findViewById(R.id.makeup_item_thumb);
        nameView = (TextView) findViewById(R.id.makeup_item_name);
        downIcon = (ImageView) findViewById(R.id.makeup_item_download);
        progressBar = (ProgressBar) findViewById(R.id.makeup_item_progress);
    }

    /**
     * The thumbnail is read and decoded on the calling thread on every call. An OnlineMakeupItem
     * always gets the placeholder here, even after its files are downloaded.
     */
    void setItem(MakeupItem item, boolean downloading) {
        nameView.setText(item.getName());
        boolean online = item instanceof OnlineMakeupItem;
        Bitmap thumb = null;
        if (!online) {
            try {
                InputStream in = new MaterialFileReader(getContext()).open(item.getPath() + "/thumb.png");
                // Gives null for data that is not an image, which falls through to the placeholder
                // like a missing file.
                thumb = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
            }
        }
        if (thumb != null) {
            thumbView.setImageBitmap(thumb);
        } else {
            thumbView.setImageResource(R.drawable.makeup_thumb_placeholder);
        }
        // Online and idle shows the icon, downloading shows the bar alone, and a local pack that
        // is not downloading shows neither.
        setDownIconVisible(online && !downloading ? VISIBLE : GONE);
        setProgressDownloadVisible(downloading ? VISIBLE : GONE);
    }

    public void setDownIconVisible(int visibility) {
        downIcon.setVisibility(visibility);
    }

    public void setProgressDownloadVisible(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setDownloadProgress(int progress) {
        // Only moves the bar; visibility is left to setItem or setProgressDownloadVisible.
        progressBar.setProgress(progress);
    }
}
