/*
 * Fills a grid of photo folders, where each cell shows a bucket's name and a thumbnail of its
 * cover. Recycled cells are reused through a holder kept as the view tag. Thumbnails load through
 * the hosting GalleryActivity's galleryUtil, with its loadingCover bitmap as the placeholder.
 * setBuckets swaps the list and redraws the grid.
 */
package com.cydelor.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.makeup.R;

import java.util.List;

public class BucketAdapter extends BaseAdapter {
    private Context context;
    private List<GalleryUtil.BucketInfo> buckets = null;

    public BucketAdapter(Context context, List<GalleryUtil.BucketInfo> buckets) {
        this.context = context;
        this.buckets = buckets;
    }

    @Override
    public int getCount() {
        return buckets.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id names a slot in the current list rather
        // than a particular bucket.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BucketHolder mHolder;
        // A new cell is inflated and its two views are looked up once. The holder stored as the
        // tag spares those lookups when the cell is recycled.
        if (null == convertView) {
            mHolder = new BucketHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_bucket_grid, null);
            mHolder.coverImage = (ImageView) convertView.findViewById(R.id.floder_image);
            mHolder.titleText = (TextView) convertView.findViewById(R.id.floder_text);
            convertView.setTag(mHolder);
        } else {
            mHolder = (BucketHolder) convertView.getTag();
        }

        // The context is cast to GalleryActivity, so the adapter must be built with that activity
        // as its context; any other context throws ClassCastException here.
        GalleryActivity activity = ((GalleryActivity)context);
        if (activity != null) {
            GalleryUtil.BucketInfo info = buckets.get(position);
            mHolder.titleText.setText(info.bucketName);
            activity.galleryUtil.loadThumbnail(info.coverPath, mHolder.coverImage, activity.loadingCover.getBitmap());
        }

        return convertView;
    }

    public void setBuckets(List<GalleryUtil.BucketInfo> buckets) {
        this.buckets = buckets;
        // Notifying makes the grid call getCount again and rebind the visible cells against the
        // new list.
        notifyDataSetChanged();
    }


    private class BucketHolder{
        ImageView coverImage;
        TextView titleText;
    }


}
