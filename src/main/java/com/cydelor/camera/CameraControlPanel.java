/*
 * Builds and drives the camera screen's controls: capture, gallery, home, camera switch, the flash
 * or fill-light toggle, and a drop-down "more" list with touch-capture and countdown-delay
 * toggles. The constructor inflates the top and bottom layouts and binds the listeners, then
 * restores the stored delay and the more-list icons from the CameraManager preferences. Click
 * handlers read and write state held on the CameraActivity, such as flashModeIndex, cameraFacing,
 * capturing and countdownTimer, so that state is shared between the activity and this panel. The
 * more list hides itself three seconds after it is shown or used. Hints fade out one second after
 * showHint.
 */
package com.cydelor.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydelor.AppConfig;
import com.cydelor.thumbnail.ThumbnailLoader;
import com.cydelor.gallery.GalleryActivity;
import com.cydelor.makeup.R;

/**
 * One instance is the click listener for every button built here and the touch listener of the
 * touch controller view.
 */
public class CameraControlPanel implements View.OnClickListener, TouchControlView.TouchControlListener {
    private AppConfig cameraConfig = AppConfig.getInstance();
    private CameraActivity activity;
    private View rootView;
    private String brand, model;
    CameraManager preferences;
    private RelativeLayout topMoreLayout;
    private RelativeLayout topNormalLayout;
    private RelativeLayout bottomLeftLayout;
    public TopMoreListView topMoreList;

    protected View flashView;
    protected RotateImageView delayButton;
    protected RelativeLayout delayRoot;
    protected MyRotateTextView delayTimeText;

    protected RelativeLayout progressLayout;
    protected RotateImageTextView addHintView;

    protected RotateImageView galleryButton;
    protected ThumbnailLoader thumbnailLoader;

    private ImageView takePicButton;

    /**
     * Index 0 is the off icon and index 1 the on icon. The array is read with
     * activity.flashModeIndex, and applyIconTheme overwrites its entries in place.
     */
    private int[] fillLightIcons = new int[] {R.drawable.fill_light_off_white_selecor, R.drawable.fill_light_on_pressed};
    private int[] flashIcons = new int[] {R.drawable.flash_close_selecor, R.drawable.flash_open_pressed};
    /**
     * initTouchIcons replaces these starting icons from the stored preferences before the buttons
     * are bound.
     */
    private int[] moreListIcons = new int[] {R.drawable.touch_screen_selector, R.drawable.delay_time_close};
    /**
     * delayTimeIcons, delayIcons and delaySeconds are parallel: one delay index picks the list
     * icon, the badge icon and the seconds.
     */
    public int[] delayTimeIcons = new int[] {R.drawable.delay_time_close, R.drawable.delay_time_three, R.drawable.delay_time_five,
            R.drawable.delay_time_ten};
    public int[] delayIcons = new int[] {0, R.drawable.capture_delay_3, R.drawable.capture_delay_5, R.drawable.capture_delay_10};
    public int[] moreIcons = new int[] {R.drawable.camera_more_white_selector, R.drawable.camera_more_pressed};
    private int[] switchIcons = new int[] {R.drawable.camera_switch_white_selector};
    private int[] homeIcons = new int[] {R.drawable.ic_home_white_selector};

    public int[] delaySeconds = new int[] {0, 3, 5, 10};
    public int[] touchScreenIcons = new int[] {R.drawable.touch_screen_selector, R.drawable.touch_screen_pressed};
    /**
     * Parallel to flashIcons and fillLightIcons through flashModeIndex, so index 1 is the mode
     * that turns the light on.
     */
    public String[] flashModes = new String[] {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON};
    private int[] moreListButtonIds = new int[] {R.id.touch_capter_image, R.id.delay_time_image, R.id.main_setting_image};
    /**
     * The array is sized by moreListIcons (2), so only the first two ids in moreListButtonIds are
     * looked up and bound.
     */
    private RotateImageView[] moreListButtons = new RotateImageView[moreListIcons.length];

    protected RotateImageView switchButton;
    protected RotateImageView flashButton;
    protected RotateImageView moreButton;
    protected RotateImageView homeButton;

    /**
     * Set by disableButtons and cleared by enableButtons. While it is true, clicks on the
     * more-list buttons are ignored.
     */
    protected boolean buttonsDisabled = false;
    /**
     * Created on the thread that builds the panel. Only the hint timing uses it; the other delays
     * go through rootView.getHandler().
     */
    protected Handler handler = new Handler();
    protected Runnable hideHintTask;
    private Runnable autoHideMoreTask;

    private Animation showMoreAnim = null;
    private Animation hideMoreAnim = null;
    /**
     * True from the start to the end of the hide animation, so hideMoreList does not start a
     * second hide.
     */
    private boolean moreAnimating = false;

    public CameraControlPanel(CameraActivity activity, View cameraActivityRootView, String brand, String model) {
        this.activity = activity;
        this.rootView = cameraActivityRootView;
        this.brand = brand;
        this.model = model;
        // Preferences come from the application context, so they do not hold on to the activity.
        preferences = CameraManager.getInstance(activity.getApplicationContext());
        initViews();
    }

    private void initViews() {
        // Taps on this view reach onSingleTap and touch-downs reach onTouchDown.
        TouchControlView view = rootView.findViewById(R.id.touch_controller);
        view.setClickEnabled(true);
        view.setScrollEnabled(true);
        view.setTouchControlListener(this);

        flashView = rootView.findViewById(R.id.flash_view);
        delayButton = (RotateImageView) rootView.findViewById(R.id.riv_delay);
        delayRoot = (RelativeLayout) rootView.findViewById(R.id.rl_delaytime_root);
        delayTimeText = (MyRotateTextView) rootView.findViewById(R.id.delay_time);

        topMoreLayout = (RelativeLayout) rootView.findViewById(R.id.top_more_rl);
        // The child layouts are inflated into their containers before any findViewById runs on
        // those containers below.
        View.inflate(activity, R.layout.view_mode_top_camera_more_list, topMoreLayout);
        topNormalLayout = (RelativeLayout) rootView.findViewById(R.id.top_normal_rl);
        View.inflate(activity, R.layout.camera_top, topNormalLayout);
        bottomLeftLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_left_btn_rl);
        View.inflate(activity, R.layout.camera_left_btn, bottomLeftLayout);

        homeButton = (RotateImageView) topNormalLayout.findViewById(R.id.riv_camera_home);
        homeButton.setOnClickListener(this);
        switchButton = (RotateImageView) topNormalLayout.findViewById(R.id.riv_camera_switch);
        switchButton.setOnClickListener(this);
        // With fewer than two cameras the switch stays disabled. enableButtons repeats this check.
        if (Camera.getNumberOfCameras() < 2) {
            switchButton.setEnabled(false);
        }

        flashButton = (RotateImageView) topNormalLayout.findViewById(R.id.riv_camera_flash);
        flashButton.setOnClickListener(this);

        moreButton = (RotateImageView) topNormalLayout.findViewById(R.id.riv_camera_more);
        moreButton.setOnClickListener(this);

        galleryButton = (RotateImageView) bottomLeftLayout.findViewById(R.id.riv_gallery);
        galleryButton.setOnClickListener(this);

        takePicButton = (ImageView) rootView.findViewById(R.id.iv_takePic);
        takePicButton.setOnClickListener(this);

        // The loader draws the latest thumbnail into the gallery button. setThumbnail feeds it.
        thumbnailLoader = new ThumbnailLoader(activity.getResources(), galleryButton, activity.contentResolver);
        thumbnailLoader.bindView(galleryButton);

        // Hides the hint layout at once and plays a 500 ms fade from full opacity to zero on it.
        hideHintTask = new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                Animation alphaAnimation = new AlphaAnimation(1f, 0f);
                alphaAnimation.setDuration(500L);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setFillEnabled(true);
                progressLayout.setAnimation(animationSet);
                animationSet.startNow();
            }
        };

        // showHint and hideHintTask both work on these two views.
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        addHintView = (RotateImageTextView) rootView.findViewById(R.id.add_hint_view);
        hideHintTask = new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                Animation alphaAnimation = new AlphaAnimation(1f, 0f);
                alphaAnimation.setDuration(500L);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setFillEnabled(true);
                progressLayout.setAnimation(animationSet);
                animationSet.startNow();
            }
        };
        // Both calls must come after delayButton is looked up, because initMoreList sets its badge
        // icon.
        syncPreferences();
        initMoreList();
    }

    public void setIconTheme(boolean useWhiteIcon) {
        applyIconTheme(useWhiteIcon);
    }

    /**
     * The icon arrays are overwritten in place, so later lookups by index pick up the new set.
     * Then the four top buttons are redrawn. Flash goes through updateFlashIcon so that a back
     * camera without flash still shows the disabled icon.
     */
    protected void applyIconTheme(boolean useWhiteIcon) {
        if (useWhiteIcon) {
            fillLightIcons[0] = R.drawable.fill_light_off_white_selecor;
            fillLightIcons[1] = R.drawable.fill_light_on_pressed;
            flashIcons[0] = R.drawable.flash_close_white_selecor;
            flashIcons[1] = R.drawable.flash_open_pressed;
            moreIcons[0] = R.drawable.camera_more_white_selector;
            moreIcons[1] = R.drawable.camera_more_pressed;
            switchIcons[0] = R.drawable.camera_switch_white_selector;
            homeIcons[0] =  R.drawable.ic_home_white_selector;
        } else {
            fillLightIcons[0] = R.drawable.fill_light_off_selecor;
            fillLightIcons[1] = R.drawable.fill_light_on_pressed;
            flashIcons[0] = R.drawable.flash_close_selecor;
            flashIcons[1] = R.drawable.flash_open_pressed;
            moreIcons[0] = R.drawable.camera_more_selector;
            moreIcons[1] = R.drawable.camera_more_pressed;
            switchIcons[0] = R.drawable.camera_switch_selector;
            homeIcons[0] =  R.drawable.ic_home_selector;
        }

        moreButton.setImageResource(moreIcons[0]);
        updateFlashIcon();
        switchButton.setImageResource(switchIcons[0]);
        homeButton.setImageResource(homeIcons[0]);
    }

    /**
     * Pushes the stored delay, in seconds, into the activity's countdown timer. Nothing happens if
     * the timer does not exist yet.
     */
    private void syncPreferences() {
        if (activity.countdownTimer != null) {
            activity.countdownTimer.setDelay(preferences.getDelayTime());
        }
    }

    @Override
    public void onClick(View v) {
        // The handler is null while the root view is detached. In that case a capture click does
        // nothing.
        final Handler handler = rootView.getHandler();
        switch (v.getId()) {
            case R.id.iv_takePic:
                com.cydelor.common.stat.EventLogger.onEvent(activity.getApplicationContext(), "camera_capture_click");
                // A click is ignored while a capture is in progress. Otherwise the list is hidden
                // and the capture is posted so that it runs after this click returns.
                if (!activity.capturing) {
                    hideMoreList();
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.capture();
                            }
                        });
                    }
                }
                break;
            case R.id.riv_gallery: {
                com.cydelor.common.stat.EventLogger.onEvent(activity.getApplicationContext(), "camera_gallery_click");
                openGallery();
                break;
            }
            case R.id.riv_camera_home: {
                activity.finish();
                break;
            }
            case R.id.riv_camera_flash: {
                hideMoreList();
                // The maximum index is 1, so the index toggles 0→1→0 on each click.
                activity.flashModeIndex = nextIndex(activity.flashModeIndex, fillLightIcons.length - 1);
                // The back camera shows flash icons. Any other facing shows fill-light icons.
                flashButton.setImageResource(activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? flashIcons[activity.flashModeIndex] : fillLightIcons[activity.flashModeIndex]);
                // this model lights the front camera with the torch instead of a flash mode
                if ((activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (brand.equals("samsung")) && (model.equals("SM-J700H")) && (flashModes[activity.flashModeIndex].equals("on"))) {
                    activity.enableTorch();
                } else {
                    // In every other case the mode string is passed to the camera through
                    // setFlashMode.
                    activity.setFlashMode(flashModes[activity.flashModeIndex]);
                }
                break;
            }
            case R.id.riv_camera_switch: {
                // A switch is ignored during a countdown or while a camera is still opening.
                if (!activity.countdownTimer.isCounting()) {
                    hideMoreList();
                    if (!activity.isCameraOpening()) {
                        // The icon is set for the facing that is about to be chosen. Leaving the
                        // back camera shows fill-light icons. Leaving the front camera without
                        // flash support shows flashIcons[0] and disables the button: for example,
                        // index 1 on the front camera becomes the off icon.
                        if (activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            flashButton.setImageResource(fillLightIcons[activity.flashModeIndex]);
                            flashButton.setEnabled(true);
                        }else {
                            flashButton.setImageResource(flashIcons[cameraConfig.flashSupported ? activity.flashModeIndex : 0]);
                            flashButton.setEnabled(cameraConfig.flashSupported?true:false);
                        }
                        activity.switchCamera();
                    }
                }
                break;
            }
            case R.id.riv_camera_more: {
                // The more button toggles the list, with the animation in both directions.
                if (topMoreLayout.getVisibility() == View.VISIBLE) {
                    hideMoreList();
                } else {
                    showMoreList();
                }
                break;
            }
        }
    }

    public void updateFlashIcon() {
        // The back camera without flash support shows the disabled flash icon, whatever the index.
        flashButton.setImageResource(activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? (cameraConfig.flashSupported?flashIcons[activity.flashModeIndex]:R.drawable.flash_close_disable) : fillLightIcons[activity.flashModeIndex]);
    }

    /**
     * If either the uri or the bitmap is null, the gallery button falls back to the placeholder
     * image. Nothing happens at all if there is no loader.
     */
    public void setThumbnail(Uri uri, Bitmap thumbnail) {
        if (thumbnailLoader != null) {
            if (uri != null && thumbnail != null) {
                thumbnailLoader.updateThumbnail(uri, thumbnail, false);
            } else {
                galleryButton.setImageResource(R.drawable.ct_photo_select);
            }
        }
    }

    /**
     * The gallery is started for a result, so its answer comes back through the activity's
     * onActivityResult with this request code.
     */
    protected void openGallery() {
        Intent intent = new Intent(activity, GalleryActivity.class);
        activity.startActivityForResult(intent, 4610);
    }

    /**
     * Hides the list without animation and leaves any pending auto-hide in place. That task does
     * nothing later, because it checks visibility first.
     */
    public void hideMoreListNow() {
        if (this.topMoreLayout.getVisibility() == View.VISIBLE) {
            this.topMoreLayout.setVisibility(View.GONE);
        }
    }

    private void initMoreList() {
        topMoreList = (TopMoreListView) topMoreLayout.findViewById(R.id.bottom_more_list);
        topMoreList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the list's own area starts the animated hide at once.
                autoHideMoreTask.run();
            }
        });

        showMoreAnim = AnimationUtils.loadAnimation(cameraConfig.context, R.anim.camera_more_list_show);
        hideMoreAnim = AnimationUtils.loadAnimation(cameraConfig.context, R.anim.camera_more_list_hide);
        // Only the hide animation has a listener. The layout is set to GONE at its end, so it
        // stays visible while fading.
        hideMoreAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                moreAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topMoreLayout.setVisibility(View.GONE);
                moreAnimating = false;
            }
        });

        // The task checks visibility first, so a stale post is harmless.
        autoHideMoreTask = new Runnable() {
            @Override
            public void run() {
                if (topMoreLayout.getVisibility() == View.VISIBLE)
                    topMoreLayout.startAnimation(hideMoreAnim);
            }
        };

        // The icons must be set from the preferences before the loop binds them.
        initTouchIcons();
        for (int i = 0; i < moreListIcons.length; i++) {
            moreListButtons[i] = (RotateImageView) topMoreList.findViewById(moreListButtonIds[i]);
            moreListButtons[i].setImageResource(moreListIcons[i]);
            final int index = i;
            moreListButtons[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicks are ignored while the activity is waiting to reopen the camera, while
                    // the buttons are disabled, or while a camera is opening.
                    if (!activity.reopenOnResume && !buttonsDisabled && !activity.isCameraOpening()) {
                        Handler handler = rootView.getHandler();
                        if (handler != null) {
                            // Each click restarts the three-second auto-hide timer.
                            handler.removeCallbacks(autoHideMoreTask);
                            handler.postDelayed(autoHideMoreTask, 3000L);
                        }

                        switch (index) {
                            case 0:
                                // The index is read before the toggle. If touch capture was
                                // enabled, it becomes 0 (the off icon). If it was disabled, it
                                // becomes 1 (the pressed icon).
                                int iconIndex = preferences.isTouchCaptureEnabled() ? 0 : 1;
                                moreListButtons[index].setImageResource(touchScreenIcons[iconIndex]);
                                preferences.setTouchCaptureEnabled(!preferences.isTouchCaptureEnabled());
                                // flashModes[1] is "on", so the open hint appears exactly when
                                // touch capture is being turned on.
                                if (flashModes[iconIndex].equals("on")) {
                                    showHint(activity.getResources().getString(R.string.touch_screen_hint_open), 20);
                                } else {
                                    showHint(activity.getResources().getString(R.string.touch_screen_hint_close), 20);
                                }
                                break;
                            case 1:
                                // Example: a stored delay of 5 gives index 2, and the next index
                                // is 3, so the ten icon shows and 10 seconds is stored. From index
                                // 3 the next index wraps to 0, which stores 0 seconds and shows no
                                // hint.
                                int currentDelayIdx = currentDelayIndex();
                                int nextDelayIdx = nextIndex(currentDelayIdx, delayTimeIcons.length - 1);
                                moreListButtons[index].setImageResource(delayTimeIcons[nextDelayIdx]);
                                delayButton.setImageResource(delayIcons[nextDelayIdx]);
                                // The delay is both saved and pushed to the live timer, so the
                                // next capture uses it at once.
                                preferences.setDelayTime(delaySeconds[nextDelayIdx]);
                                if (activity.countdownTimer != null) {
                                    activity.countdownTimer.setDelay(delaySeconds[nextDelayIdx]);
                                }
                                if (delaySeconds[nextDelayIdx] > 0) {
                                    showHint("" + delaySeconds[nextDelayIdx] + "", 50);
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Wraps around after maxIdx. For example, nextIndex(3, 3) is 0 and nextIndex(1, 3) is 2.
     */
    protected int nextIndex(int curIdx, int maxIdx) {
        return (curIdx == maxIdx) ? 0 : curIdx + 1;
    }

    private void initTouchIcons() {
        // Only the enabled case changes the first icon. Otherwise the touch_screen_selector
        // default stays.
        if (preferences.isTouchCaptureEnabled()) {
            moreListIcons[0] = R.drawable.touch_screen_pressed;
        }
        moreListIcons[1] = delayTimeIcons[currentDelayIndex()];
        delayButton.setImageResource(delayIcons[currentDelayIndex()]);
    }

    /**
     * Fades the hint in from 0.1 to full opacity over 500 ms, then schedules hideHintTask one
     * second later. A new hint cancels the pending hide, so the timer restarts.
     */
    protected void showHint(String text, int textSize) {
        addHintView.setTextSizeAndTxt(textSize, text);
        addHintView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        addHintView.setLightIconVisible(false);
        Animation alphaAnimation = null;
        alphaAnimation = new AlphaAnimation(0.1f, 1f);
        alphaAnimation.setDuration(500L);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillEnabled(true);
        progressLayout.setAnimation(animationSet);
        animationSet.startNow();

        handler.removeCallbacks(hideHintTask);
        handler.postDelayed(hideHintTask, 1000L);
    }

    // maps the stored delay in seconds to its icon index
    private int currentDelayIndex() {
        int delay = preferences.getDelayTime();
        switch (delay) {
            case 3:
                delay = 1;
                break;
            case 5:
                delay = 2;
                break;
            case 10:
                delay = 3;
                break;
            // A delay of 0 falls through here and stays 0, the no-delay index.
            default:
                break;
        }
        return delay;
    }

    /**
     * The layout is made visible before its show animation starts, then the auto-hide is scheduled
     * three seconds later.
     */
    private void showMoreList() {
        if (this.topMoreLayout.getVisibility() != View.VISIBLE) {
            this.topMoreLayout.setVisibility(View.VISIBLE);
            this.topMoreLayout.startAnimation(showMoreAnim);

            Handler handler = rootView.getHandler();
            if (handler != null) {
                handler.removeCallbacks(autoHideMoreTask);
                handler.postDelayed(autoHideMoreTask, 3000L);
            }
        }
    }

    private void hideMoreList() {
        // Acts only when the list is visible and no hide animation is running. The task is posted
        // instead of being called directly, after any pending post is removed.
        if (!(topMoreLayout.getVisibility() != View.VISIBLE || moreAnimating)) {
            Handler handler = rootView.getHandler();
            if (handler != null) {
                handler.removeCallbacks(autoHideMoreTask);
                handler.post(autoHideMoreTask);
            }
        }
    }

    /**
     * Each control is rotated with the animate flag set to true. Null checks skip controls that
     * are not bound.
     */
    public void setOrientation(int orientation) {
        if (galleryButton != null) {
            galleryButton.setOrientation(orientation, true);
        }
        if (flashButton != null) {
            flashButton.setOrientation(orientation, true);
        }
        if (switchButton != null) {
            switchButton.setOrientation(orientation, true);
        }
        if (moreButton != null) {
            moreButton.setOrientation(orientation, true);
        }
        if (homeButton != null) {
            homeButton.setOrientation(orientation, true);
        }
        // Covers only the more-list buttons bound in initMoreList.
        for (int i = 0; i < moreListIcons.length; i++) {
            moreListButtons[i].setOrientation(orientation, true);
        }
    }

    /**
     * The capture button is not disabled here. buttonsDisabled also blocks the more-list buttons.
     */
    public void disableButtons() {
        buttonsDisabled = true;
        flashButton.setEnabled(false);
        switchButton.setEnabled(false);
        galleryButton.setEnabled(false);
        moreButton.setEnabled(false);
        homeButton.setEnabled(false);
    }

    public void enableButtons() {
        buttonsDisabled = false;
        homeButton.setEnabled(true);
        moreButton.setEnabled(true);
        galleryButton.setEnabled(true);
        // The front camera uses fill light, so the button is always enabled there. The back camera
        // needs flash support.
        flashButton.setEnabled(cameraConfig.flashSupported||activity.cameraFacing==Camera.CameraInfo.CAMERA_FACING_FRONT?true:false);
        // A back camera without flash support gets the disabled icon. Otherwise the icon follows
        // the facing and flashModeIndex, as in updateFlashIcon.
        if(!cameraConfig.flashSupported&&activity.cameraFacing==Camera.CameraInfo.CAMERA_FACING_BACK)flashButton.setImageResource(R.drawable.flash_close_disable);
        else flashButton.setImageResource(activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? flashIcons[activity.flashModeIndex] : fillLightIcons[activity.flashModeIndex]);
        // Same camera-count rule as in initViews, and the disabled switch icon is also applied
        // here.
        if (Camera.getNumberOfCameras() < 2) {
            switchButton.setEnabled(false);
            switchButton.setImageResource(R.drawable.camera_switch_disable);
        } else {
            switchButton.setEnabled(true);
            switchButton.setImageResource(switchIcons[0]);
        }
    }

    public void cancelPendingMessages() {
        // Removes pending messages with this code from the activity's handler queue.
        activity.handler.removeMessages(32770);
    }

    @Override
    public void onSlide(float value, boolean isUp) {
    }

    @Override
    public void onSingleTap() {
        // A tap on the preview is passed to the activity.
        activity.onScreenTap();
    }

    @Override
    public void onPointerCount(int num) {
    }

    @Override
    public void onTouchUp(boolean isClick) {
    }

    @Override
    public void onTouchDown() {
        // Any touch on the preview closes an open more list.
        if (isMoreListShowing()) {
            hideMoreList();
        }
    }

    public boolean isMoreListShowing() {
        return topMoreLayout.getVisibility() == View.VISIBLE;
    }
}
