/*
 * Shows the device gallery either as a photo grid of one bucket or as a list of all buckets, both
 * drawn by a GalleryLayout. The views and the GalleryLoader are set up only once storage
 * permission is held: straight from onCreate, or from onRequestPermissionsResult when request code
 * 10 is granted. Each loader refresh arrives in onRefreshCompleted, which reloads bucketList and
 * currentBucket and redraws whichever view isPhotoMode selects. Picking a photo starts
 * MakeupActivity. onActivityResult passes certain MakeupActivity and camera results back to this
 * activity's caller and then finishes.
 */
package com.cydelor.gallery;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.AppConfig;
import com.cydelor.base.BaseActivity;
import com.cydelor.camera.CameraActivity;
import com.cydelor.common.util.CommonUtil;
import com.cydelor.common.util.DensityUtil;
import com.cydelor.common.util.DeviceUtil;
import com.cydelor.common.util.PermissionUtil;
import com.cydelor.makeup.MakeupActivity;
import com.cydelor.makeup.R;
import com.cydelor.common.util.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 相册Activity，包含Bucket和照片列表
 *
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener, PhotoFragment.PhotoActionListener, PhotoPreviewFragment.PreviewListener, GalleryLoader.RefreshListener, BucketAdapter2.BucketListener {

    /**
     * 返回按钮
     */
    public ImageView backButton = null;

    /**
     * 相册标题
     */
    private TextView titleView = null;


    /**
     * 相册util
     */
    public GalleryUtil galleryUtil = null;


    /**
     * 相册标题
     */
    public String title = "";


    /**
     * 加载图片Drawable
     */
    public BitmapDrawable loadingCover = null;


    /**
     * Fragment manager
     */
    public FragmentManager fragmentManager = null;

    /**
     * True means the photo grid of currentBucket is showing and false means the bucket list is
     * showing. The top-right button flips it, and onPause re-derives it from
     * galleryLayout.getType().
     */
    private boolean isPhotoMode = false;

    /**
     * 相册loader
     */
    private GalleryLoader galleryLoader = null;

    /**
     * 相册显示布局
     */
    private GalleryLayout galleryLayout = null;
    /**
     * Set in onCreate when the launching intent's action is ACTION_GET_CONTENT. Only then is a
     * camera result returned to the caller in onActivityResult.
     */
    public boolean isGetContent = false;
    /**
     * Bucket whose photos the grid shows. It starts as an empty BucketInfo, onBucketSelected
     * assigns only non-null buckets, and onRefreshCompleted replaces a null lookup with an empty
     * BucketInfo, so it is never left null.
     */
    private GalleryUtil.BucketInfo currentBucket = new GalleryUtil.BucketInfo();
    private View galleryMainLayout;
    /**
     * Latest bucket list from the loader. It stays null until the first refresh completes, and
     * until then the top-right button switches the title and mode without showing a list.
     */
    private List<GalleryUtil.BucketInfo> bucketList = null;
    private String stickerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GalleryActivity", "ON CREATE");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // A null or empty action leaves isGetContent false, so camera results are not handed back
        // to the caller.
        String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action)) {

            if (action.equals(Intent.ACTION_GET_CONTENT)) {
                this.isGetContent = true;
            }
        }

        // Without the permission nothing is set up here. This is why onResume, onPause, handleBack
        // and onDestroy null-check galleryLoader and galleryLayout.
        if (PermissionUtil.checkStoragePermission(this)) {
            loadGallery();
        }
    }

    /**
     * Builds the views, then hooks up the top-right bucket button and the loader listener only
     * when the intent carries no data Uri. With a Uri the layout is built but that button stays
     * unwired, and the listener is added only later by onResume.
     */
    private void loadGallery() {
        initViews();
        Uri uri = getIntent().getData();
        this.fragmentManager = getSupportFragmentManager();
        if (uri == null) {
            setupBucketButton();
            if (galleryLoader != null) {
                galleryLoader.addListener(this);
            }
        }
    }

    /**
     * 初始化UI界面
     */
    private void initViews() {

        galleryLoader = GalleryLoader.getInstance(this);
        galleryLoader.init();
        galleryLayout = findViewById(R.id.layout_content_gallery);
        // Must run before the first showPhotos or showBuckets, because the layout hands the
        // listeners it holds to its adapters only when it first creates them.
        galleryLayout.setListener(this);
        if (stickerType != null) {
            galleryLayout.setStickerType(stickerType);
        }
        //加载中图片
        loadingCover = (BitmapDrawable) getResources().getDrawable(R.drawable.image_loding_cover);

        //相册util初始化
        galleryUtil = GalleryUtil.getInstance(AppConfig.getInstance().context);

        //返回按钮
        backButton = findViewById(R.id.top_back);
        // Ripple backgrounds are applied only from API 21; older versions keep the layout's own
        // backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            backButton.setBackgroundResource(com.cydelor.engine.R.drawable.ripple_round_preeditor_bg);
            findViewById(R.id.top_other_bucket).setBackgroundResource(com.cydelor.engine.R.drawable.ripple_round_preeditor_bg);
        }
        titleView = findViewById(R.id.top_title);
        backButton.setOnClickListener(this);
        galleryMainLayout = findViewById(R.id.gallery_main_layout);

    }

    /**
     * Registers for loader callbacks and asks for a refresh each time the activity comes back to
     * the foreground, so the grid or list is rebuilt from current data. onPause removes the
     * listener again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (galleryLoader != null) {
            galleryLoader.addListener(this);
            galleryLoader.refresh();
        }

    }

    /**
     * Unregisters from the loader and records which view is on screen. Type 2 means the bucket
     * list is visible, so isPhotoMode becomes false; any other type, or a missing layout, sets it
     * true, and the next refresh redraws that same view.
     */
    @Override
    protected void onPause() {
        if (galleryLoader != null) {
            galleryLoader.removeListener(this);
        }

        if (galleryLayout != null && galleryLayout.getType() == 2) {
            isPhotoMode = false;
        } else {
            isPhotoMode = true;
        }

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        handleBack(true);
    }

    @Override
    public void onBackPressed() {
        handleBack(false);
    }

    /**
     * Both the top back button and the system back key end up here. The layout first gets the
     * chance to consume the press. If it does not, a visible bucket list is replaced by the grid
     * of currentBucket; otherwise the activity finishes with RESULT_OK.
     */
    private void handleBack(boolean clicked) {
        if (galleryLayout == null || !galleryLayout.handleBackPressed()) {
            if (galleryLayout != null &&
                    (galleryLayout.getType() == 2)) {
                galleryLayout.showPhotos(currentBucket, this);
                titleView.setText(title);
                isPhotoMode = true;
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * Opens the chosen image in MakeupActivity only when DeviceUtil.isAvailable() is true;
     * otherwise the tap does nothing. The path is sent both as a file Uri and as the "path" extra.
     * Request code 4097 routes the result to the first case of onActivityResult.
     */
    @Override
    public void onPhotoSelected(GalleryUtil.BucketInfo bi, List<ArrayList<GalleryUtil.PhotoInfo>> datasources, String realImagePath, int position) {
        if (DeviceUtil.isAvailable()) {
            Intent it = new Intent(this, MakeupActivity.class);
            it.putExtra(
                    "share_from_activity",
                    8193);
            it.setData(Uri.fromFile(new File(realImagePath)));
            it.putExtra("path", realImagePath);
            startActivityForResult(it, 4097);
        }
    }

    /**
     * Forwards to the layout, which owns the floating delete button.
     */
    @Override
    public void updateDeleteButton(boolean hidden, boolean disabled) {
        galleryLayout.updateDeleteButton(hidden, disabled);
    }

    /**
     * Copies the paths into an array for PermissionRequester.deletePhotos; a null list does
     * nothing.
     */
    @Override
    public void deletePhotos(List<String> photoPaths) {
        if (photoPaths != null) {
            String[] ps = new String[photoPaths.size()];
            photoPaths.toArray(ps);
            PermissionRequester.deletePhotos(this, ps);
        }
    }


    /**
     * Builds one ACTION_SEND_MULTIPLE intent with file Uris only for paths that exist on disk. For
     * paths a, b and c where only b exists, the stream list holds just b. A null list starts
     * nothing.
     */
    @Override
    public void shareImages(List<String> picPaths) {
        if (picPaths != null) {
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (String path : picPaths) {
                File f = new File(path);
                if (f.exists()) {
                    imageUris.add(Uri.fromFile(f));
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

            startActivity(intent);
        }
    }


    /**
     * Shows the top-right button and makes it toggle between the grid and the bucket list.
     * isPhotoMode is set true first because the layout starts with the grid visible and the list
     * gone.
     */
    private void setupBucketButton() {
        isPhotoMode = true;
        titleView.setText(title);
        findViewById(R.id.top_other_bucket).setVisibility(View.VISIBLE);
        findViewById(R.id.top_other_bucket).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves any selection mode in the grid before switching views, which also hides
                // the delete button.
                galleryLayout.handleBackPressed();
                if (isPhotoMode) {
                    // A refresh is requested when switching to the list so that onRefreshCompleted
                    // redraws it with current buckets. The list shown right away uses the last
                    // known bucketList.
                    if (galleryLoader != null) {
                        galleryLoader.refresh();
                    }
                    titleView.setText(R.string.selbucket);
                    isPhotoMode = false;
                    if (bucketList != null) {
                        galleryLayout.showBuckets(bucketList);
                    }
                } else {
                    titleView.setText(title);
                    isPhotoMode = true;
                    if (currentBucket != null) {
                        galleryLayout.showPhotos(currentBucket, GalleryActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Drops the layout's references to this activity as its listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (galleryLayout != null) {
            galleryLayout.clearListeners();
        }
    }

    /**
     * 处理编辑页和拍照返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only RESULT_OK with non-null data is handled here. Other result codes go to the
        // superclass, and RESULT_OK with null data is ignored.
        if (RESULT_OK == resultCode) {

            if (data != null) {
                switch (requestCode) {
                    // Result of MakeupActivity. Return type 4098 is passed on to this activity's
                    // caller and the gallery closes. Any other type keeps the gallery open.
                    case 4097:
                        int cur_share_act_ret_type = data.getIntExtra("shareact_return_type", 0);

                        switch (cur_share_act_ret_type) {
                            case 4098:
                                Intent intent = new Intent();
                                intent.putExtra("shareact_return_type", 4098);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            default:
                                break;
                        }
                        break;

                    // Result of the camera started by openCamera.
                    case 4098:

                        // Only a GET_CONTENT launch returns the photo. The Uri saved by openCamera
                        // takes priority over the one in the result data, so if both exist the
                        // caller gets cameraOutputUri.
                        if (isGetContent && (cameraOutputUri != null || data.getData() != null)) {
                            Intent intent = new Intent();
                            intent.setData(cameraOutputUri != null ? cameraOutputUri : data.getData());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Output Uri read from the capture intent in openCamera. It is kept so the camera result can
     * be returned even when the result intent carries no data Uri.
     */
    protected Uri cameraOutputUri = null;


    /**
     * Called by GalleryLoader after each refresh. A current bucket with an empty photos list
     * becomes the loader's default bucket, and a bucketId the loader no longer returns becomes an
     * empty BucketInfo. In photo mode the title is then taken from the resolved bucket, so after
     * its last photo is deleted both the grid and the title switch to the default bucket.
     */
    @Override
    public void onRefreshCompleted(GalleryLoader source) {
        bucketList = source.getBuckets();
        // 当前相册可能已被删除，重新获取
        if (currentBucket != null && currentBucket.photos != null) {
            if (currentBucket.photos.size() == 0) {
                currentBucket = source.getDefaultBucket();
            } else {
                currentBucket = source.getBucket(currentBucket.bucketId);
            }
        }

        if (currentBucket == null) {
            currentBucket = new GalleryUtil.BucketInfo();
        }
        if (isPhotoMode) {
            galleryLayout.showPhotos(currentBucket, this);
            title = currentBucket.bucketName;
            titleView.setText(title);
        } else {
            galleryLayout.showBuckets(bucketList);
        }
    }

    /**
     * Makes the tapped bucket current, shows its photos (which also slides the list out) and
     * switches to photo mode. A null bucket is ignored.
     */
    @Override
    public void onBucketSelected(GalleryUtil.BucketInfo bucketInfo) {
        if (bucketInfo != null) {
            Log.d("GalleryActivity", "bucketInfo=" + bucketInfo.bucketName + "," + bucketInfo.bucketId);
            titleView.setText(bucketInfo.bucketName);
            title = bucketInfo.bucketName;
            currentBucket = bucketInfo;
            galleryLayout.showPhotos(currentBucket, this);
            isPhotoMode = true;
            findViewById(R.id.top_other_bucket).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the bucket adapter mark the current bucket. It is true only when both are non-null and
     * their bucketId fields compare equal with ==.
     */
    @Override
    public boolean isBucketSelected(GalleryUtil.BucketInfo bi) {
        if (bi == null || currentBucket == null) {
            return false;
        }
        return bi.bucketId == currentBucket.bucketId;
    }


    /**
     * Code 1 is the camera request and code 10 the storage request, and an empty grantResults
     * counts as denied. On denial, if the system still allows a rationale, dialog 1 or 2 asks
     * again; otherwise dialog 3 or 4 leads to the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showPermissionDialog(1);
                    } else {
                        showPermissionDialog(3);
                    }
                }
                break;

            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadGallery();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionDialog(2);
                    } else {
                        showPermissionDialog(4);
                    }
                }
                break;
        }
    }

    /**
     * Types 1 and 2 hide the cancel button and re-run the camera or storage check. Types 3 and 4
     * relabel confirm to open the app settings and keep cancel, which finishes the activity. The
     * dialog cannot be dismissed with back, so one of its buttons must be pressed.
     */
    private void showPermissionDialog(final int type) {
        final Dialog dialog = new Dialog(this, com.cydelor.engine.R.style.Theme_dialog);

        dialog.setContentView(com.cydelor.engine.R.layout.dialog_back);
        dialog.setCancelable(false);

        if (Build.VERSION.SDK_INT >= 21) {
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_confirm).setBackgroundResource(com.cydelor.engine.R.drawable.ripple_bg);
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_cancel).setBackgroundResource(com.cydelor.engine.R.drawable.ripple_bg);
        } else {
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_confirm).setBackgroundResource(com.cydelor.engine.R.drawable.dialog_text_black_selector);
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_cancel).setBackgroundResource(com.cydelor.engine.R.drawable.dialog_text_black_selector);
        }

        TextView confirmButton = dialog.findViewById(com.cydelor.engine.R.id.back_dialog_confirm);
        TextView cancelButton = dialog.findViewById(com.cydelor.engine.R.id.back_dialog_cancel);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) confirmButton.getLayoutParams();
        // The confirm button is widened to 120 dp, converted to pixels for this screen.
        lp.width = DensityUtil.dpToPx(this, 120.0F);
        confirmButton.setLayoutParams(lp);
        if (type == 2) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(
                    getString(com.cydelor.engine.R.string.request_storage_show_tips));
            cancelButton.setVisibility(View.GONE);
        } else if (type == 1) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(
                    com.cydelor.engine.R.string.request_camera_show_tips);
            cancelButton.setVisibility(View.GONE);
        } else if (type == 3) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(
                    com.cydelor.engine.R.string.request_setting_camera_permission);
            confirmButton.setText(getString(com.cydelor.engine.R.string.setting));
        } else if (type == 4) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(
                    com.cydelor.engine.R.string.request_setting_storage_permission);
            confirmButton.setText(getString(com.cydelor.engine.R.string.setting));
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (type == 1) {
                    PermissionUtil.checkCameraPermission(GalleryActivity.this);
                } else if (type == 2) {
                    PermissionUtil.checkStoragePermission(GalleryActivity.this);
                } else if (type == 4 || type == 3) {
                    openAppSettings(GalleryActivity.this);
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();

    }

    /**
     * From API 9 the app details screen is opened through the APPLICATION_DETAILS_SETTINGS action
     * with a package: Uri. Below that, the settings app's InstalledAppDetails activity is named
     * directly. FLAG_ACTIVITY_NEW_TASK lets the intent start a new task.
     */
    private void openAppSettings(Context ctx) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(intent);
    }

    /**
     * The output Uri is read from the capture intent before its target is changed to
     * CameraActivity, and kept for case 4098 of onActivityResult. If building or starting the
     * intent throws, nothing is shown.
     */
    private void openCamera() {
        try {
            Intent intent = CommonUtil.createCaptureIntent(CommonUtil.TYPE.CAMERA);
            cameraOutputUri = (Uri) intent.getParcelableExtra("output");
            intent.setClass(this, CameraActivity.class);
            startActivityForResult(intent, 4098);
        } catch (Exception e) {
        }
    }
}
