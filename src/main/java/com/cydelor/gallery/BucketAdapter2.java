/*
 * Shows the gallery's albums as a RecyclerView list of square covers, with titles that include
 * photo counts. The bucket list comes from the constructor or from setBuckets, which also redraws
 * every row. Each bind asks the listener whether the album is selected, and a tap passes the album
 * back to the listener. The context must be a GalleryActivity: its galleryUtil loads the covers,
 * and its loadingCover bitmap is passed along with each cover path.
 */
package com.cydelor.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.makeup.R;

import java.util.List;

/**
 * 相册列表：封面、名称和张数；当前相册显示为选中
 */
public class BucketAdapter2 extends RecyclerView.Adapter<BucketAdapter2.BucketHolder> {

    public interface BucketListener {
        void onBucketSelected(GalleryUtil.BucketInfo bucketInfo);

        boolean isBucketSelected(GalleryUtil.BucketInfo bucketInfo);
    }

    private Context context;
    private List<GalleryUtil.BucketInfo> buckets;
    private int coverSize;
    private BucketListener listener;

    public BucketAdapter2(Context context, List<GalleryUtil.BucketInfo> buckets, int coverSize, BucketListener listener) {
        this.context = context;
        this.buckets = buckets;
        this.coverSize = coverSize;
        this.listener = listener;
    }

    public void setBuckets(List<GalleryUtil.BucketInfo> buckets) {
        this.buckets = buckets;
        notifyDataSetChanged();
    }

    @Override
    public BucketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_bucket_grid, parent, false);
        BucketHolder holder = new BucketHolder(view);
        // The cover is forced to a coverSize square, whatever size the layout gives it.
        holder.coverImage.getLayoutParams().width = coverSize;
        holder.coverImage.getLayoutParams().height = coverSize;
        return holder;
    }

    @Override
    public void onBindViewHolder(BucketHolder holder, int position) {
        final GalleryUtil.BucketInfo info = buckets.get(position);
        // Example: an album named Camera with 12 photos shows as "Camera (12)".
        holder.titleText.setText(info.bucketName + " (" + info.count + ")");
        // A context of any other type throws ClassCastException here.
        GalleryActivity activity = (GalleryActivity) context;
        activity.galleryUtil.loadThumbnail(info.coverPath, holder.coverImage, activity.loadingCover.getBitmap());
        // Selection is set on every bind, because reused rows would otherwise keep the state of
        // the album they showed before.
        holder.itemView.setSelected(listener != null && listener.isBucketSelected(info));
        // The click listener is replaced on each bind, so a reused row reports the album it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBucketSelected(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list throws here.
        return buckets.size();
    }

    static class BucketHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText;

        BucketHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.floder_image);
            titleText = (TextView) itemView.findViewById(R.id.floder_text);
        }
    }
}
