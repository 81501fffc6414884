/*
 * Shows a bucket's photos as a vertical list of rows, each either a date header or a nested
 * four-column grid for one date group, built with GalleryUtil.groupByDate and insertDateHeaders.
 * Each grid row gets a PhotoAdapter that loads thumbnails with Glide and handles taps. The outer
 * adapter holds the state all grids share: the mode (1 browse, 2 select), the selected paths and
 * PhotoInfo objects, the bucket and the rows. A long press while browsing switches to select mode.
 * deleteSelection and shareSelection hand the selection to the PhotoActionListener, clear it and
 * toggle the mode.
 */
package com.cydelor.gallery.galleryrecyclerview;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cydelor.common.util.DensityUtil;
import com.cydelor.common.util.ToastUtil;
import com.cydelor.gallery.GalleryActivity;
import com.cydelor.gallery.GalleryUtil;
import com.cydelor.gallery.PhotoFragment;
import com.cydelor.gallery.WrapGridLayoutManager;
import com.cydelor.makeup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 1: a click opens the photo, 2: a click toggles its selection
    private int mode = 1;
    private Activity activity;
    /**
     * Paths and PhotoInfo objects are added and removed together, so both lists describe the same
     * selection. The path list drives the check overlays and the delete button state; the
     * PhotoInfo list decides which photos deleteSelection keeps.
     */
    private List<String> selectedPaths = new ArrayList<>();
    private List<GalleryUtil.PhotoInfo> selectedPhotos = new ArrayList<>();
    private PhotoFragment.PhotoActionListener listener;
    /**
     * Static so the static holder classes can use it; each new adapter overwrites it with its
     * activity's application context.
     */
    private static Context appContext;
    /**
     * One entry per row: either a header entry, as judged by GalleryUtil.isDateHeader, or the
     * photos of one date group.
     */
    private ArrayList<ArrayList<GalleryUtil.PhotoInfo>> groups = new ArrayList<>();
    private GalleryUtil galleryUtil;
    private GalleryUtil.BucketInfo bucket;
    int columns = 4;
    int itemSize;
    private int lastPosition = 0;
    private boolean firstLoad = true;
    private RecyclerView recyclerView;

    public PhotoGridAdapter(Activity activity, GalleryUtil.BucketInfo bucket, PhotoFragment.PhotoActionListener listener, RecyclerView recyclerView) {
        this.activity = activity;
        appContext = this.activity.getApplicationContext();
        this.listener = listener;
        galleryUtil = GalleryUtil.getInstance(activity);
        this.bucket = bucket;
        groups.clear();
        this.bucket = bucket;
        // Headers are inserted only into groups; bucket.photos stays the flat list that photo
        // indexes and selections refer to.
        this.groups = GalleryUtil.insertDateHeaders(GalleryUtil.groupByDate(bucket.photos));
        this.recyclerView = recyclerView;
        // A cell is a quarter of the screen width minus 4.1666665dp. For example, 1080px at
        // density 3 gives 270 minus about 12px, so about 258px square.
        itemSize = (appContext.getResources().getDisplayMetrics().widthPixels) / columns - DensityUtil.dpToPx(appContext, 4.1666665f);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 4097: date header row, 4098: photo grid row
        return viewType == 4097
                ? new DateHolder(LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_gallery_date_text, parent, false))
                : new PhotoListHolder(LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_gallery_photo_recyclerview, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows and grid rows need different layouts, so the view type follows whether the
        // row's entry is a header.
        return GalleryUtil.isDateHeader(groups.get(position)) ? 4097 : 4098;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        List<GalleryUtil.PhotoInfo> list = groups.get(position);
        if (holder instanceof DateHolder) {
            DateHolder dateHolder = (DateHolder) holder;
            // The header shows the date of its group's first entry. dateAdded is multiplied by
            // 1000 to turn seconds into the milliseconds formatDate is given.
            if (dateHolder.dateText != null)
                dateHolder.dateText.setText(new GalleryUtil(activity).formatDate(list.get(0).dateAdded * 1000L));
        } else {
            PhotoListHolder photoListHolder = (PhotoListHolder) holder;
            // A recycled grid row already has a PhotoAdapter, so it is handed the new group's
            // photos rather than a new adapter being built.
            if (photoListHolder.photoList.getAdapter() != null)
                ((PhotoAdapter)photoListHolder.photoList.getAdapter()).updatePhotos(list);
            else {
                PhotoAdapter adapter = new PhotoAdapter(list, position);
                photoListHolder.photoList.setAdapter(adapter);
            }
        }
    }

    /**
     * Adapter for the cells of one date group. It reads the outer adapter's mode, selection lists,
     * bucket and listener, so a selection spans all groups.
     */
    public class PhotoAdapter extends RecyclerView.Adapter {
        List<GalleryUtil.PhotoInfo>  photos;
        int position;

        public PhotoAdapter(List<GalleryUtil.PhotoInfo> list, int position) {
            super();
            photos = list;
            this.position = position;
        }

        public void updatePhotos(List<GalleryUtil.PhotoInfo> photos) {
            this.photos = photos;
            notifyDataSetChanged();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((PhotoHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        /**
         * The holder forces each cell to an itemSize by itemSize square.
         */
        public PhotoHolder createPhotoHolder(ViewGroup parent, int viewType) {
            return new PhotoHolder( LayoutInflater.from(activity.getApplicationContext())
                    .inflate(R.layout.recy_holder_gallery_ad,parent,false), itemSize);
        }

        public void bindPhoto(final PhotoHolder holder, final int position) {
            // Every visual property is reset on bind because a recycled holder still shows the
            // previous photo's state.
            holder.photoImage.setVisibility(View.VISIBLE);
            holder.adIcon.setVisibility(View.INVISIBLE);
            holder.photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.photoImage.setBackgroundResource(R.drawable.image_loding_cover);
            holder.selectLayout.setVisibility(isBrowseMode() ? View.INVISIBLE : View.VISIBLE);
            final String path = photos.get(position).path;
            Log.e("del", "PhotoAdapter size = " + bucket.photos.size());
            // index is the photo's position in the flat bucket.photos list, found by equals, not
            // its position within this group. Selection and onPhotoSelected both use it.
            final int index = bucket.photos.indexOf(photos.get(position));
            // If Glide fails, the thumbnail is loaded instead through galleryUtil with the
            // activity's loading cover. Returning false lets Glide carry on with its own handling.
            RequestListener requestListener = new RequestListener() {
                @Override
                public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                    galleryUtil.loadThumbnail(path, holder.photoImage, ((GalleryActivity)(activity)).loadingCover.getBitmap());
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            };
            try {
                // Decodes to a 120x120 centre-cropped bitmap without the crossfade, showing
                // loadingCover until the image is ready.
                Glide.with(activity)
                        .load(Uri.fromFile(new File(path)))
                        .asBitmap()
                        .placeholder(((GalleryActivity)(activity)).loadingCover)
                        .centerCrop()
                        .override(120, 120)
                        .listener(requestListener)
                        .dontAnimate()
                        .into(holder.photoImage);
            } catch (NullPointerException e1) {
            }
            if (!isBrowseMode()) {
                // In select mode the check overlay mirrors whether the path is in selectedPaths,
                // and tapping the select icon toggles it.
                holder.selectLayout.setVisibility(!selectedPaths.contains(path) ? View.INVISIBLE : View.VISIBLE);
                holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The path and its PhotoInfo are added or removed together. The listener
                        // then learns whether anything is still selected, so it can update the
                        // delete button.
                        if (!selectedPaths.contains(path)) {
                            holder.selectLayout.setVisibility(View.VISIBLE);
                            selectedPaths.add(path);
                            selectedPhotos.add(bucket.photos.get(index));
                        } else {
                            selectedPaths.remove(path);
                            if (selectedPhotos.indexOf(bucket.photos.get(index)) > -1)
                                selectedPhotos.remove(bucket.photos.get(index));
                            holder.selectLayout.setVisibility(View.INVISIBLE);
                        }
                        if(PhotoGridAdapter.this.listener != null)
                            PhotoGridAdapter.this.listener.updateDeleteButton(isBrowseMode(), selectedPaths.isEmpty());
                    }
                });
            }

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (mode) {
                        case 1:
                            // Decoding only the bounds checks that the file is a readable image
                            // without loading its pixels. A width of 0 or less means it cannot be
                            // decoded, so a toast is shown and nothing opens.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);
                            if (options.outWidth <= 0) {
                                ToastUtil.showResToast(activity, R.string.invalid_file);
                                return;
                            }
                            // The image dims to 0.7 alpha for 500 ms as tap feedback. The listener
                            // then opens the photo with the bucket, all rows and the flat index.
                            holder.photoImage.setAlpha(0.7f);
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.photoImage.setAlpha(1f);
                                    if(listener != null) {
                                        listener.onPhotoSelected(bucket, groups, path, index);
                                        Log.e("del", "index = " + index);
                                    }

                                }
                            }, 500);
                            break;
                        // This is the same toggle as the select icon, so in mode 2 tapping the
                        // photo itself also selects or deselects it.
                        case 2:
                            if (!selectedPaths.contains(path)) {
                                holder.selectLayout.setVisibility(View.VISIBLE);
                                selectedPaths.add(path);
                                selectedPhotos.add(bucket.photos.get(index));
                            } else {
                                selectedPaths.remove(path);
                                if (selectedPhotos.indexOf(bucket.photos.get(index)) > -1)
                                    selectedPhotos.remove(bucket.photos.get(index));
                                holder.selectLayout.setVisibility(View.INVISIBLE);
                            }
                            if(PhotoGridAdapter.this.listener != null)
                                PhotoGridAdapter.this.listener.updateDeleteButton(isBrowseMode(), selectedPaths.isEmpty());
                            break;

                        default:
                            break;
                    }
                }
            };

            holder.photoImage.setOnClickListener(onClickListener);
            // A long press enters select mode only while browsing and when the activity's
            // isGetContent is false.
            if (isBrowseMode()&&!((GalleryActivity)(activity)).isGetContent) {
                holder.photoImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isBrowseMode()) {
                            // onLongClick returns false, which leaves the press unconsumed, so the
                            // click listener is removed to stop the release from also opening the
                            // photo. toggleMode then rebinds all cells, which sets the listener
                            // again. The pressed photo becomes the first selection.
                            holder.photoImage.setOnClickListener(null);
                            toggleMode();
                            if (!selectedPaths.contains(path)) {
                                selectedPaths.add(path);
                                selectedPhotos.add(bucket.photos.get(index));
                            }
                            if(PhotoGridAdapter.this.listener != null)
                                PhotoGridAdapter.this.listener.updateDeleteButton(isBrowseMode(), selectedPaths.isEmpty());
                        }
                        return false;
                    }
                });
            }
        }
    }

    public static class PhotoListHolder extends RecyclerView.ViewHolder {
        public final RecyclerView photoList;

        public PhotoListHolder(View itemView) {
            super(itemView);
            photoList = (RecyclerView) itemView.findViewById(R.id.rv_photos);
            // Four columns, matching the columns value used to size the cells.
            photoList.setLayoutManager(new WrapGridLayoutManager(appContext, 4, LinearLayoutManager.VERTICAL, false));
        }
    }

    public static class DateHolder extends RecyclerView.ViewHolder {
        public final TextView dateText;

        public DateHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tv_one);
        }
    }

    /**
     * Forces the inflated cell's layout params to a size by size square. This relies on the cell
     * being inflated with a parent, which supplies those params.
     */
    public static class PhotoHolder extends RecyclerView.ViewHolder {
        public final ImageView photoImage;
        public final ImageView adIcon;
        public RelativeLayout selectLayout = null;
        public ImageView selectIcon = null;

        public PhotoHolder(View itemView, int size) {
            super(itemView);
            ViewGroup.LayoutParams layoutParams;
            layoutParams = itemView.getLayoutParams();
            layoutParams.height = size;
            layoutParams.width = size;
            itemView.setLayoutParams(layoutParams);
            photoImage = (ImageView) itemView.findViewById(R.id.iv_recy_gallery_ad);
            adIcon = (ImageView) itemView.findViewById(R.id.adicon);
            selectLayout = (RelativeLayout) itemView.findViewById(R.id.rl_select_layout);
            selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);
        }
    }

    public void onPathSelected(String path) {

    }




    /**
     * In mode 2, this passes the selected paths to deletePhotos, shows a copy of the bucket
     * without the selected photos, and clears the selection. The mode toggles in every case.
     */
    public void deleteSelection() {
        if (!isBrowseMode()) {

            if (listener != null) {
                listener.deletePhotos(selectedPaths);
            }
            List<GalleryUtil.PhotoInfo> photos = new ArrayList<>();
            GalleryUtil.BucketInfo copy_bucket = new GalleryUtil.BucketInfo();
            copy_bucket.bucketId = bucket.bucketId;
            copy_bucket.bucketName = bucket.bucketName;
            copy_bucket.coverPath = bucket.coverPath;
            // Kept photos are those not in selectedPhotos, compared by equals. For example, with
            // photos A, B and C and B selected, the copy holds A and C with count 2.
            int size = bucket.photos.size();
            for (int i = 0; i < size; i++) {
                if (!selectedPhotos.contains(bucket.photos.get(i))) {
                    photos.add(bucket.photos.get(i));
                }
            }
            copy_bucket.count = photos.size();
            copy_bucket.photos = photos;

            // setData inserts the headers again and replaces bucket with the copy, so later
            // indexes refer to the remaining photos.
            setData(GalleryUtil.groupByDate(photos), copy_bucket, false);
            selectedPaths.clear();
            selectedPhotos.clear();

        }
        toggleMode();
    }

    /**
     * Hands the selected paths to the listener for sharing, then clears the selection. Like
     * deleteSelection, it toggles the mode even when called while browsing.
     */
    public void shareSelection() {
        if (!isBrowseMode()) {

            if (listener != null) {
                listener.shareImages(selectedPaths);
            }
            selectedPaths.clear();
            selectedPhotos.clear();
        }
        toggleMode();
    }


    public void setData(ArrayList<ArrayList<GalleryUtil.PhotoInfo>> groups, GalleryUtil.BucketInfo bucketInfo) {
        setData(groups, bucketInfo, false);
    }

    /**
     * groups are plain date groups without headers; the headers are added here before the list
     * redraws.
     */
    public void setData(ArrayList<ArrayList<GalleryUtil.PhotoInfo>> groups, GalleryUtil.BucketInfo bucketInfo, boolean persist) {

        this.groups.clear();
        bucket = bucketInfo;
        this.groups = GalleryUtil.insertDateHeaders(groups);
        notifyDataSetChanged();
    }

    /**
     * Returns false and changes nothing when the mode is already set. Entering browse mode drops
     * the selection.
     */
    public boolean setMode(int mode) {
        if (this.mode == mode)
            return false;
        this.mode = mode;
        if(isBrowseMode()){
            selectedPaths.clear();
            selectedPhotos.clear();
        }
        refresh();
        return true;
    }

    /**
     * Flips between 1 and 2 without touching the selection; deleteSelection and shareSelection
     * clear it themselves, and a long press adds to it.
     */
    private boolean toggleMode() {
        if (isBrowseMode()) {
            this.mode = 2;
        } else {
            this.mode = 1;
        }
        refresh();
        return true;
    }

    public boolean isBrowseMode() {
        return (mode == 1);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Lays the list out again and rebinds every row. Each grid row's updatePhotos then rebinds its
     * cells, so overlays and listeners follow the new mode.
     */
    private void refresh() {
        recyclerView.requestLayout();
        notifyDataSetChanged();
    }


}
