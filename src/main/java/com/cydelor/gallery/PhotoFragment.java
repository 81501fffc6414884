/*
 * Shows the photos of one bucket, taken from the "bucketinfo" argument, in a TwoWayView with its
 * own delete and share buttons. It also declares PhotoActionListener, the callback interface the
 * grid adapter and GalleryActivity use. If no listener is set yet, onAttach casts the host
 * activity to it, so a host that does not implement PhotoActionListener fails there with a
 * ClassCastException. Between onActivityCreated and onDestroyView the fragment is registered with
 * GalleryLoader, and each refresh reloads its bucket by id and pushes the date-grouped photos to
 * the adapter.
 */
package com.cydelor.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydelor.common.util.LogUtil;
import com.cydelor.dialog.DialogUtil;
import com.cydelor.gallery.galleryrecyclerview.PhotoGridAdapter;
import com.cydelor.gallery.galleryrecyclerview.TwoWayLayoutManager;
import com.cydelor.gallery.galleryrecyclerview.TwoWayView;
import com.cydelor.makeup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示图片Fragment
 */
public class PhotoFragment extends Fragment implements GalleryLoader.RefreshListener {

    /**
     * 显示图片列表 View
     */
    private TwoWayView photoList;

    /**
     * 获取Activity
     */
    private Activity activity;

    public interface PhotoActionListener {

        /**
         * 图片点击时的操作
         */
        void onPhotoSelected(GalleryUtil.BucketInfo bi, List<ArrayList<GalleryUtil.PhotoInfo>> dataSources, String realImagePath,
                             int position);

        /**
         * 更新删除按钮
         *
         * @param hidden  true to hide delete button.
         * @param disabled true to make the delete button unclickable.
         */
        void updateDeleteButton(boolean hidden, boolean disabled);

        /**
         * 删除照片
         *
         * @param photoPaths the paths of the photos to delete.
         */
        void deletePhotos(List<String> photoPaths);

        /**
         * 分享图片
         *
         * @param imagePaths image paths.
         */
        void shareImages(List<String> imagePaths);
    }


    /**
     * 图片单击监听
     */
    private PhotoActionListener listener;

    /**
     * 图片list实例
     */
    private PhotoGridAdapter photoAdapter;

    /**
     * bucket使用信息
     */
    private GalleryUtil.BucketInfo bucketInfo;


    /**
     * 删除按钮
     */
    private ImageView deleteButton = null;
    //分享按钮
    private ImageView shareButton = null;

    private AlertDialog deleteDialog = null;

    /**
     * Registration happens only after onActivityCreated has found photoList, so an adapter created
     * here always has a view to attach to. A lookup that returns no bucket leaves the screen
     * unchanged and leaves bucketInfo null, so later refreshes also stop at the check below.
     */
    @Override
    public void onRefreshCompleted(GalleryLoader source) {
        // 当前相册可能已被删除，重新获取
        if (bucketInfo != null && bucketInfo.photos != null) {
            if (bucketInfo.photos.size() == 0) {
                bucketInfo = source.getDefaultBucket();
            } else {
                bucketInfo = source.getBucket(bucketInfo.bucketId);
            }
        }

        if (activity == null || bucketInfo == null) {
            return;
        }

        LogUtil.logDebug("mBucketInfo", "OnRefreshCompleted :" + bucketInfo.photos.size());
        bucketInfo = source.getBucket(bucketInfo.bucketId);
        if (photoAdapter == null) {
            photoAdapter = new PhotoGridAdapter(activity, bucketInfo, listener, photoList);
            photoList.setAdapter(photoAdapter);
        } else {
            photoAdapter.setData(GalleryUtil.getInstance(getActivity()).groupByDate(bucketInfo.photos
            ), bucketInfo, true);
        }
    }

    /**
     * 当前Fragment依赖到Activity时，调用此方法。
     *
     * @param activity Activity实例
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (this.listener == null) {
            listener = (PhotoActionListener) activity;
        }
    }

    /**
     * 第一次创建Fragment。
     *
     * @param savedInstanceState Fragment状态信息Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 创建Fragment的view层次
     *
     * @param inflater 对XML的解析
     * @return 返回的PhotoFragmentView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photoselect, container, false);
    }


    /**
     * 当Activity.onCreate()创建完成后调用本方法。
     *
     * @param savedInstanceState Fragment状态信息Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        deleteButton = getView().findViewById(R.id.iv_delete);
        shareButton = getView().findViewById(R.id.iv_share);
        photoList = getView().findViewById(R.id.list);
        photoList.setHasFixedSize(true);
        photoList.setLongClickable(true);
        photoList.setOrientation(TwoWayLayoutManager.Orientation.VERTICAL);
        // The bucket to show must be supplied as the "bucketinfo" parcelable argument. The adapter
        // is created only once per fragment instance; later calls give the existing adapter new
        // data.
        bucketInfo = getArguments().getParcelable("bucketinfo");
        if (photoAdapter == null) {
            photoAdapter = new PhotoGridAdapter(activity, bucketInfo, listener, photoList);
            photoList.setAdapter(photoAdapter);
        } else {
            photoAdapter.setData(GalleryUtil.getInstance(activity).groupByDate(bucketInfo.photos
            ), bucketInfo, false);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDeleteDialog();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the current selection and hides both buttons.
                photoAdapter.shareSelection();
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
            }
        });
        // Registered last, after photoList and photoAdapter exist, because onRefreshCompleted uses
        // them. It is removed again in onDestroyView.
        GalleryLoader.getInstance(activity).addListener(this);
    }

    /**
     * Held so the dialog's own buttons and onDestroyView can dismiss it; each showDeleteDialog
     * call replaces it.
     */
    private Dialog confirmDialog = null;

    /**
     * Confirm deletes the selection through deleteSelection and hides both buttons; cancel only
     * dismisses. Each call builds a new dialog.
     */
    private void showDeleteDialog() {
        confirmDialog = DialogUtil.createConfirmDialog(getActivity(), getString(R.string.dialog_delete_alter_main_text2), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoAdapter.deleteSelection();
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Fragment被销毁时调用。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fragment的view层次被移除时调用。
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener in onActivityCreated. Any delete dialog is also dismissed so
        // it does not stay on screen after the view is gone.
        GalleryLoader.getInstance(activity).removeListener(this);
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }
}
