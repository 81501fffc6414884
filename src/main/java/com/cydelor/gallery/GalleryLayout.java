/*
 * Stacks a photo grid, a bucket list and a floating delete button in one FrameLayout, with the
 * bucket list above the grid. The list slides down from the top to show and slides up to hide, and
 * it is set to GONE only when the slide-out ends. getType reports 2 while the list is VISIBLE and
 * 1 otherwise. Both adapters are created on first use with whatever listeners setListener has
 * stored by then, and later calls only replace their data.
 */
package com.cydelor.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydelor.common.util.DensityUtil;
import com.cydelor.dialog.DialogUtil;
import com.cydelor.gallery.galleryrecyclerview.PhotoGridAdapter;
import com.cydelor.makeup.R;

import java.util.List;

/*
 * 相册Layout，包涵相册Bucket和图片
 */
public class GalleryLayout extends FrameLayout {

    public static final String TAG = GalleryLayout.class.getName();

    /**
     * 每列宽度
     */
    public static int columnWidth = 0;

    /**
     * 每行列数
     */
    public static int columnCount = 4;

    /**
     * Context 实例
     */
    private Context context = null;

    /**
     * 相册列表View
     */
    private RecyclerView bucketRecycler = null;
    /**
     * 显示图片列表View
     */
    private RecyclerView photoRecycler = null;
    /**
     * 图片list Adapter
     */
    private PhotoGridAdapter photoAdapter = null;
    /**
     * Bucket list adapter
     */
    private BucketAdapter2 bucketAdapter = null;
    /**
     * 图片相关点击监听
     */
    private PhotoFragment.PhotoActionListener photoActionListener = null;
    /**
     * Bucket相关点击监听
     */
    private BucketAdapter2.BucketListener bucketActionListener = null;
    /**
     * 显示列表动画
     */
    private Animation slideInAnimation = null;
    /**
     * 隐藏列表动画
     */
    private Animation slideOutAnimation = null;

    /**
     * 删除按钮
     */
    private ImageView deleteButton = null;

    /**
     * Passed to the photo adapter only when showPhotos first creates it; setting it later does not
     * reach an existing adapter.
     */
    private String stickerType;
    /**
     * 删除提示Dialog
     */
    private Dialog deleteDialog = null;
    /**
     * 删除按钮点击事件监听
     */
    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new confirm dialog is built on each click. Confirm deletes the grid's current
            // selection, hides the delete button and dismisses; cancel only dismisses.
            deleteDialog = DialogUtil.createConfirmDialog(context,
                    context.getResources().getString(R.string.dialog_delete_alter_main_text2),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (photoAdapter != null) {
                                photoAdapter.deleteSelection();
                            }
                            deleteButton.setVisibility(View.GONE);
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }
                        }
                    }
            );
            deleteDialog.show();
        }
    };


    /**
     * Constructor
     *
     * @param context constructor params
     */
    public GalleryLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Constructor
     *
     * @attrs attrs params
     * @defStyle defStyle params
     */
    public GalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Constructor
     *
     * @attrs attrs params
     */
    public GalleryLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化Layout UI
     */
    private void initViews() {
        int width = getResources().getDisplayMetrics().widthPixels;
        // columnWidth is static, so each constructed layout overwrites the value shared by every
        // instance. A 1080 px wide screen with columnCount 4 gives 1080 / 4 = 270.
        columnWidth = width / columnCount;

        photoRecycler = new RecyclerView(context);
        photoRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        photoRecycler.setBackgroundColor(Color.WHITE);
        photoRecycler.setLongClickable(true);

        bucketRecycler = new RecyclerView(context);
        bucketRecycler.setBackgroundColor(Color.WHITE);
        bucketRecycler.setLayoutManager(new LinearLayoutManager(context));

        // The order of addView sets the drawing order. The bucket list is added after the grid so
        // it covers it, and the delete button, added later still, sits above both.
        addView(photoRecycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(bucketRecycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        photoRecycler.setVisibility(View.VISIBLE);

        bucketRecycler.setVisibility(View.GONE);

        deleteButton = new ImageView(context);
        deleteButton.setImageResource(R.drawable.iv_gallery_delete_selector);
        LayoutParams deleteLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        deleteLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        int margin = DensityUtil.dpToPx(context, 10.0F);
        deleteLp.setMargins(0, 0, margin, margin);
        addView(deleteButton, deleteLp);
        deleteButton.setOnClickListener(deleteClickListener);
        deleteButton.setVisibility(View.GONE);
        // Slide-in moves the list from one of its own heights above its place (-1.0) down to 0,
        // and slide-out reverses that; each lasts 200 ms.
        slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F,
                Animation.RELATIVE_TO_SELF, 0.0F);
        slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, -1.0F);
        slideInAnimation.setDuration(200);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list stays VISIBLE while it slides out and is hidden only here, so getType
                // keeps returning 2 until the animation ends.
                if (bucketRecycler != null) {
                    bucketRecycler.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * 设置监听
     *
     * @param clickListener click listener.
     */
    public void setListener(Object clickListener) {
        // One object may implement both interfaces, as GalleryActivity does, so each check runs on
        // its own and a single call can set both fields.
        if (clickListener instanceof PhotoFragment.PhotoActionListener) {
            photoActionListener = (PhotoFragment.PhotoActionListener) clickListener;
        }
        if (clickListener instanceof BucketAdapter2.BucketListener) {
            bucketActionListener = (BucketAdapter2.BucketListener) clickListener;
        }
    }

    /**
     * 显示bucket下，所有图片
     *
     * @param bucketInfo all photos in the bucketInfo to show.
     * @param activity   to attach
     */
    public void showPhotos(GalleryUtil.BucketInfo bucketInfo, Activity activity) {
        // The first call fixes the adapter and the listener held at that moment. Later calls only
        // swap in data grouped by GalleryUtil.groupByDate. A null bucket changes no data but still
        // hides the bucket list.
        if (bucketInfo != null) {
            // A null bucket skips this block, so no data changes, but the list below is still
            // hidden.
            if (photoAdapter == null) {
                photoAdapter = new PhotoGridAdapter(activity, bucketInfo, photoActionListener, photoRecycler);
                if (stickerType != null) {
                    photoAdapter.onPathSelected(stickerType);
                }
                photoRecycler.setAdapter(photoAdapter);
            } else {
                photoAdapter.setData(GalleryUtil.groupByDate(bucketInfo.photos), bucketInfo);
            }
        }

        // Starts the slide-out only if the list is not already GONE. The list then becomes GONE
        // when that animation ends.
        if (bucketRecycler.getVisibility() != View.GONE) {
            bucketRecycler.startAnimation(slideOutAnimation);
        }
    }

    /**
     * 显示所有Buckets
     *
     * @param bucketList the bucketList to show.
     */
    public void showBuckets(List<GalleryUtil.BucketInfo> bucketList) {
        if (bucketList != null) {
            if (bucketAdapter == null) {
                // Each item is three quarters of a column: with columnWidth 270 this is 270 * 3 /
                // 4 = 202 in integer math.
                bucketAdapter = new BucketAdapter2(context, bucketList, (columnWidth) * 3 / 4, bucketActionListener);
                bucketRecycler.setAdapter(bucketAdapter);
            } else {
                bucketAdapter.setBuckets(bucketList);
            }
        }

        // Animates only when the list is not already visible or is still sliding out, so repeated
        // refreshes do not replay the slide.
        if (bucketRecycler.getVisibility() != View.VISIBLE || bucketRecycler.getAnimation() == slideOutAnimation) {
            bucketRecycler.setVisibility(View.VISIBLE);
            bucketRecycler.startAnimation(slideInAnimation);

        }
    }

    /**
     * 清除监听
     */
    public void clearListeners() {
        photoActionListener = null;
        bucketActionListener = null;
    }

    /**
     * Hiding the whole layout hides the bucket list at once, without animation, so getType returns
     * 1 afterwards.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            if (bucketRecycler != null && bucketRecycler.getVisibility() != View.GONE) {
                bucketRecycler.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取各区域类型
     */
    public int getType() {
        if (bucketRecycler.getVisibility() == View.VISIBLE) {
            return 2;
        }
        return 1;

    }

    /**
     * 更新删除按钮显示
     *
     * @param hidden  is hidden the delete button.
     * @param disabled true to disable the delete button.
     */
    public void updateDeleteButton(boolean hidden, boolean disabled) {
        // hidden and disabled act independently, so the button can be visible but not clickable.
        deleteButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        deleteButton.setEnabled(!disabled);
    }

    /**
     * 处理物理Back键底部按钮
     *
     * @return 是否拦截点击
     */
    public boolean handleBackPressed() {
        // Before the grid adapter exists, nothing is consumed and false is returned. Otherwise the
        // delete button is hidden and the adapter is put in mode 1, and its return value decides
        // whether the caller treats the press as consumed.
        boolean res = false;
        if (photoAdapter != null) {
            deleteButton.setVisibility(View.GONE);
            res = photoAdapter.setMode(1);
        }
        return res;
    }

    public void setStickerType(String stickerType) {
        this.stickerType = stickerType;
    }
}
