/*
 * Runs a camera screen on the legacy android.hardware.Camera API. It opens the camera on a worker
 * thread, fits a 4:3 preview to the surface, and saves each photo before handing it to
 * MakeupActivity. A successful open posts message 8199 to handler, and dispatchMessage then sets
 * focus and calls startPreview. capture() moves cameraState through the focusing and shooting
 * states, and onAutoFocus and onPictureTaken carry the chain on to saveImage and startMakeup.
 * onPause releases the camera and sets reopenOnResume, so onResume reopens it, restores the saved
 * parameters and restarts preview. A front-camera "flash" is a full-screen overlay plus raised
 * window brightness.
 */
package com.cydelor.camera;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.base.BaseActivity;
import com.cydelor.thumbnail.ThumbnailProvider;
import com.cydelor.thumbnail.ThumbnailResult;
import com.cydelor.common.util.CommonUtil;
import com.cydelor.common.util.DensityUtil;
import com.cydelor.common.util.PermissionUtil;
import com.cydelor.common.util.CameraStorage;
import com.cydelor.common.util.ToastUtil;
import com.cydelor.common.util.ViewUtil;
import com.cydelor.makeup.MakeupActivity;
import com.cydelor.makeup.R;
import com.cydelor.makeup.cache.MakeupCache;
import com.cydelor.util.CameraHolder;
import com.cydelor.util.CameraUtil;
import com.cydelor.util.OrientationUtil;
import com.cydelor.util.camera.CameraDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Because the activity implements the autofocus, picture and surface callbacks itself, `this` is
 * passed to autoFocus, takePicture and the surface layout. Its onClick body is empty.
 */
public class CameraActivity extends BaseActivity implements Camera.AutoFocusCallback,
        Camera.PictureCallback, SurfaceHolder.Callback, View.OnClickListener {

    /**
     * A new loader thread is created on each resume that has storage permission and on a storage
     * grant; it is not reused.
     */
    protected ThumbnailLoader thumbnailLoader;
    /**
     * Set by applyPreviewSize to the chosen preview size; both stay 0 until a preview has been set
     * up.
     */
    public int previewWidth = 0, previewHeight = 0;

    CameraManager cameraManager;
    private String brand;
    private String model;

    /**
     * Cached in onCreate so ThumbnailLoader can query through it from its own thread.
     */
    public ContentResolver contentResolver;
    private CameraControlPanel cameraControls;
    private SurfaceLayout surfaceLayout;

    /* 拍摄倒计时 */
    public CountdownTimer countdownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        brand = Build.BRAND;
        model = Build.MODEL;

        /* 是否位主页面进入 */
        Intent intent = getIntent();
        // An intent with the launcher category sets appConfig.fromLauncher to true. Any other
        // start, including an intent with no categories at all, sets it to false.
        if(intent.getCategories() != null && intent.getCategories().contains("android.intent.category.LAUNCHER")){
            appConfig.fromLauncher = true;
            Log.e("tp", "is From Lanucher");
        } else{
            Log.e("tp", "is From SweetSelfie");
            appConfig.fromLauncher = false;
        }

        cameraManager = CameraManager.getInstance(getApplicationContext());

        /* 获取屏幕长宽 */
        Display display = getWindowManager().getDefaultDisplay();
        // The screen width stored here is read later by choosePictureSize to pick its target
        // picture width.
        appConfig.screenWidth = display.getWidth();
        appConfig.screenHeight = display.getHeight();

        contentResolver = getContentResolver();

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.activity_camera, null);
        setContentView(v);

        /* 启动方向监听 -> 相机旋转角度 -> 标志位 */
        orientationTracker = new OrientationTracker(getApplicationContext(), this);
        orientationTracker.setCallback(orientationCallback);

        /* 启动相机 */
        if (PermissionUtil.checkCameraPermission(this)) {
            // With camera permission, opening starts on CameraOpenThread even before the views are
            // built. Without it nothing opens here; a grant answered with request code 1 in
            // onRequestPermissionsResult starts the thread instead.
            cameraAllowed = true;
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.start();
        }

        /* 初始化相机界面 */
        initView();
        // Created after initView. startPreview, capture and the listeners set up in initView all
        // reach into cameraControls.
        cameraControls = new CameraControlPanel(this, v, brand, model);

        /* 初始化化妆Cache */
        MakeupCache makeupCache = new MakeupCache(getApplicationContext());
        makeupCache.init();
    }

    /**
     * 初始化 相机界面
     */
    public void initView() {
        // The activity registers as the surface callback, so surfaceCreated, surfaceChanged and
        // surfaceDestroyed below track the preview surface.
        surfaceLayout = (SurfaceLayout) findViewById(R.id.surface_camera);
        surfaceLayout.addSurfaceCallback(this);
        surfaceLayout.setSizeChangedListener(new SurfaceLayout.SizeChangedListener() {

            @Override
            public void onSizeChanged(RectF rect) {
                // A surface placed flush with the top (rect.top of 0) selects icon theme true; any
                // offset selects false.
                if (rect.top == 0) {
                    cameraControls.applyIconTheme(true);
                } else {
                    cameraControls.applyIconTheme(false);
                }
            }

        });

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings of ORIENTATION_UNKNOWN, which arrive when the device lies flat, are
                // dropped and the last value is kept. OrientationUtil also receives the previous
                // deviceOrientation, so the result depends on both the new reading and the last
                // state.
                if (orientation != ORIENTATION_UNKNOWN) {
                    deviceOrientation = OrientationUtil.computeOrientation(orientation, deviceOrientation);
                    cameraControls.setOrientation(deviceOrientation);
                }
            }
        };

        // The countdown is created here, so capture, onBackPressed and onPause rely on initView
        // having run.
        countdownTimer = new CountdownTimer(countdownCallback);
    }


    protected void tryCapture() {
        // Shoots only when cameraManager reports the camera available and no shot is pending.
        // capturing is cleared only by onResume, or by capturePhoto when it cannot shoot.
        if (cameraManager.isCameraAvailable()) {
            if (!capturing) {
                capture();
            }
        }
    }

    /* 触屏拍摄 */
    public void onScreenTap() {
        // Screen taps shoot only when touch capture is enabled in cameraManager.
        if (cameraManager.isTouchCaptureEnabled()) {
            tryCapture();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        // With the front screen flash, the overlay is hidden and the brightness saved in
        // setOverlayAlpha is restored. Otherwise a half-opaque white overlay blinks for 100 ms as
        // shutter feedback.
        if (isFlashActive()) {
            cameraControls.flashView.setVisibility(View.GONE);
            this.setScreenBrightness(this.originalBrightness);
        } else {
            this.setOverlayAlpha(0.5f);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraControls.flashView.setVisibility(View.GONE);
                }
            }, 100);
        }

        /* 保存照片 */
        saveImage(data);
    }


    protected void saveImage(byte[] data) {

        Uri item = null;
        String fileName;
        // With the SD card mounted, the photo goes through CameraStorage under a name built from
        // the capture time. On failure a toast is shown and item stays null, yet startMakeup still
        // runs with that null Uri. Here fileName is only the generated name, while the fallback
        // branch stores a full path in it.
        if (appConfig.isSdcardMounted()) {
            /* 生成文件名称 */
            long dateTaken = System.currentTimeMillis();
            fileName = CameraUtil.generateFileName(dateTaken);
            CameraStorage.ensureCameraDir();

            try {
                /* 保存照片 */
                item = CameraStorage.saveImage(getContentResolver(), fileName, dateTaken,
                        null, data, 0, 0);
            } catch (Exception e) {
                ToastUtil.showResToast(appConfig.context, com.cydelor.engine.R.string.file_save_failed);
            }
        }
        else {
            // The fallback writes into the app's private files directory. The name is fileIndex
            // followed by the current milliseconds and ".jpg", so index 2 gives "2", then the
            // millisecond digits. fileIndex then advances, so two saves in the same millisecond
            // still differ.
            fileName = getFilesDir().getAbsolutePath() + "/" + fileIndex + System.currentTimeMillis() + ".jpg";
            fileIndex++;
            CommonUtil.writeFile(data, fileName);
            item = Uri.fromFile(new File(fileName));
        }

        startMakeup(item, fileName);

    }

    private void startMakeup(Uri uri, String path) {
        // Front-camera shots are flagged for mirroring. A crop is requested when the device was
        // held at 90 or 270 degrees.
        boolean mirror = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Re-enables the buttons that capture disabled. onActivityResult never tests request code
        // 4609; it reacts only to the returned extra.
        cameraControls.enableButtons();
        Intent mpIntent = new Intent(CameraActivity.this, MakeupActivity.class);
        mpIntent.setData(uri);
        mpIntent.putExtra("crop", deviceOrientation == 90 || deviceOrientation == 270);
        mpIntent.putExtra("path", path);
        mpIntent.putExtra("mirror", mirror);
        mpIntent.putExtra("share_from_activity", 8194);
        startActivityForResult(mpIntent, 4609);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the open thread has not finished, cameraDevice may still be null here. In that case
        // the 8199 message posted on success starts preview instead.
        surfaceHolder = holder;
        ViewUtil.joinThread(cameraOpenThread);
        if (cameraDevice != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        // The display is rebound only while a camera is open; with none open, the holder is just
        // stored for later.
        if (cameraDevice != null) {
            cameraDevice.setPreviewDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder stops onResume from starting preview without a surface.
        // surfaceCreated starts preview when a surface comes back.
        surfaceHolder = null;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * A {@link Thread} for opening the camera.
     */
    private class CameraOpenThread extends Thread {

        /**
         * Written on the worker thread; it is read only inside run().
         */
        private int cameraCount = 0;

        public CameraOpenThread() {
            setName("CameraOpenThread");
        }

        @Override
        public void run() {
            // With a single camera, facing is forced to back whatever was chosen before. With two
            // or more cameras, cameraFacing is kept.
            cameraCount = Camera.getNumberOfCameras();
            /* 如果只有后置摄像头 */
            if (cameraCount == 1) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            try {
                cameraDevice = CameraUtil.openCamera(CameraActivity.this, cameraFacing);
            } catch (Throwable e) {
                // On any failure, message 4100 (with a string resource in arg1) and message 4098
                // are posted. Neither is matched in this class's dispatchMessage, so both go to
                // super. cameraOpenThread is nulled so that isCameraOpening turns false.
                Message.obtain(handler, 4100, R.string.camera_start_failed, 0)
                        .sendToTarget();
                handler.sendEmptyMessage(4098);
                cameraOpenThread = null;
                return;
            }
            // The rest of opening (focus mode and preview) continues on the handler in the 8199
            // case of dispatchMessage.
            handler.sendEmptyMessage(8199);
        }
    }

    /* 启动预览 */
    private synchronized void startPreview() {
        // The state-0 check turns repeat calls into no-ops once preview runs. This lets
        // surfaceCreated, onResume and the 8199 handler all call here without starting preview
        // twice.
        synchronized (cameraLock) {
            if (cameraState == 0 && cameraDevice != null) {
                applyPreviewSize();
                /* 如果是PC模式 去掉对焦 */
                if (cameraDevice.getParameters() != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(
                        cameraDevice.getParameters().getFocusMode())) {

                    // When the camera is already in continuous-picture focus, any pending
                    // autofocus is cancelled before preview starts.
                    cameraDevice.cancelAutoFocus();
                }
                try {
                    // Rotation is set before the display is attached and preview starts. If
                    // anything in this try throws before cameraState becomes 1, the state stays 0
                    // and a later call retries the whole setup.
                    setCameraRotation(cameraFacing);

                    /* 预览 */
                    cameraDevice.setPreviewDisplay(surfaceHolder);
                    cameraDevice.startPreview();

                    /* 更新拍摄模式 可以Touch */
                    cameraState = 1;

                    /* 是否支持多种闪光灯模式 */
                    appConfig.flashSupported = hasMultipleFlashModes();

                    /* 前置摄像头支持*/
                    cameraControls.flashButton.setEnabled(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT || appConfig.flashSupported);
                    // The flash button is enabled for any front camera, because its flash is the
                    // screen overlay; a back camera needs more than one hardware flash mode.
                    cameraControls.updateFlashIcon();

                    /* 闪光灯模式(三星打开闪光灯后 -> 关开 预览暗 拍摄第一张正常  后来的就继续亮） */
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && brand.equals("samsung") && model.equals("SM-J700H") && flashModes[flashModeIndex].equals(Camera.Parameters.FLASH_MODE_ON)) {
                        // For one specific brand and model, on the front camera with "on"
                        // selected, torch mode is set instead. Every other case goes to
                        // setFlashMode, which does nothing while appConfig.flashSupported is
                        // false.
                        enableTorch();
                    } else {
                        setFlashMode(flashModes[flashModeIndex]);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void enableTorch() {
        // Unlike setFlashMode, this skips the flashSupported check; a null camera makes it a
        // no-op.
        if (cameraDevice != null) {
            Camera.Parameters parameters = cameraDevice.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cameraDevice.setParameters(parameters);
        }
    }

    /**
     * Stops preview.
     */
    protected void stopPreview() {
        synchronized (cameraLock) {
            if (cameraDevice != null) {
                try {
                    // Errors from cancelAutoFocus are swallowed so stopPreview still runs.
                    // cameraState then returns to 0, which lets startPreview set everything up
                    // again.
                    cameraDevice.cancelAutoFocus();
                } catch (Exception e) {}
                cameraDevice.stopPreview();
                cameraState = 0;
            }
        }
    }

    public boolean isCameraOpening() {
        // True from the time a thread is assigned until the 8199 handler or a failed open clears
        // the field.
        return cameraOpenThread != null;
    }

    /**
     * Switches between front and back camera.
     */
    public void switchCamera() {
        // Needs at least two cameras, otherwise nothing changes. The open camera is stopped, its
        // buffered preview callback cleared and released through CameraHolder, then facing flips.
        // Preview resumes once the new thread's 8199 message is handled.
        if (Camera.getNumberOfCameras() >= 2) {
            if (cameraDevice != null) {
                stopPreview();
                cameraDevice.setPreviewCallbackWithBuffer(null);
                CameraHolder.getInstance().release();
                cameraDevice = null;
            }

            if (cameraDevice == null) {
                cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ?
                        Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                cameraOpenThread = new CameraOpenThread();
                cameraOpenThread.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the countdown runs, back cancels it instead of leaving. Clearing countdownActive
        // keeps a later zero tick from shooting.
        cameraControls.enableButtons();
        if (countdownTimer.isCounting()) {
            countdownActive = false;
            cameraControls.delayRoot.setVisibility(View.GONE);
            countdownTimer.stop();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle persistentState) {

    }

    @Override
    protected void dispatchMessage(Message msg) {
        // Handles messages from the worker threads. 8197 and 8198 set or clear the thumbnail, 8199
        // finishes opening the camera, 32769 repeats itself, and every other code goes to super.
        switch (msg.what) {
            case 8197: {
                // ThumbnailLoader builds this Pair only when both the Uri and the Bitmap are
                // non-null.
                final Pair<Uri, Bitmap> thumbnailInfo = (Pair<Uri, Bitmap>) msg.obj;
                cameraControls.setThumbnail(thumbnailInfo.first, thumbnailInfo.second);
                break;
            }
            case 8198: {
                cameraControls.setThumbnail(null, null);
                break;
            }
            case 8199: {
                // Sets continuous-picture or auto focus before preview. cameraDevice is used
                // without a null check here; onPause removes pending 8199 messages before it
                // releases and nulls the camera.
                Camera.Parameters params = cameraDevice.getParameters();
                setContinuousFocus(params);
                cameraDevice.setParameters(params);

                startPreview();
                // Marks opening as finished, so isCameraOpening returns false from now on.
                cameraOpenThread = null;
                break;
            }

            case 32769: {
                // Posts 32769 again a second later, so it keeps repeating until onPause removes pending 32769
                // messages. onResume posts the first one.
                handler.sendEmptyMessageDelayed(32769, 1000);
                break;
            }

            default: {
                super.dispatchMessage(msg);
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        cameraControls.cancelPendingMessages();
        // A live open thread is handed to ViewUtil.joinThread before cameraDevice is read below.
        if (cameraOpenThread != null && cameraOpenThread.isAlive()) {
            ViewUtil.joinThread(cameraOpenThread);
        }

        // Drops a queued "camera opened" message and stops the repeating 32769 message while
        // paused.
        handler.removeMessages(8199);
        handler.removeMessages(32769);
        if (cameraDevice != null) {
            /* 停止预览 */
            stopPreview();
            // The parameters are kept so that onResume can apply them to the reopened camera.
            // Setting reopenOnResume below is what makes onResume open it again.
            savedParameters = cameraDevice.getParameters();

            /* 释放Camera */
            CameraHolder.getInstance().release();
            cameraDevice = null;

            /* Resume OnActivity Will Reopen Camera */
            reopenOnResume = true;
        }
        /* 停止监听方向 */
        orientationTracker.disable();

        // The countdown is stopped so that no tick can call capture while the activity is paused.
        if (countdownTimer != null && countdownTimer.isCounting()) {
            cameraControls.delayRoot.setVisibility(View.GONE);
            countdownTimer.stop();
        }

        clearKeepScreenOn();
        super.onPause();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onResume() {

        cameraControls.hideMoreListNow();

        // Resetting capturing here lets a shot that ended in MakeupActivity allow new captures
        // once the user returns.
        capturing = false;

        if (PermissionUtil.checkStoragePermission(this)) {
            cameraAllowed = true;
        }

        // Reopens only after onPause released a camera, or after a settings dialog set the flag.
        // run() is called directly, so the camera opens on this thread and cameraDevice is known
        // on the next line. The 8199 message posted on success applies focus again, and its
        // startPreview call does nothing if preview already started here.
        if (reopenOnResume && cameraAllowed) {

            /* 打开相机 */
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.run();

            if (cameraDevice != null && savedParameters != null) {
                // Applied before preview starts, so the reopened camera takes the settings it had
                // at pause.
                cameraDevice.setParameters(savedParameters);
            }

            /* 如果相机开成功 开启Preview */
            if (cameraDevice != null && surfaceHolder != null) {
                // Without a surface, preview is left to surfaceCreated.
                startPreview();
            }

            reopenOnResume = false;
        }

        /* 激活OrientationListener */
        orientationTracker.enable();

        /* Load Thumbnail */
        loadThumbnail();

        if (orientationListener != null) {
            orientationListener.enable();
        }
        super.onResume();
        if (orientationListener != null) {
            orientationListener.enable();
        }
        // Starts the one-second 32769 cycle described in dispatchMessage.
        handler.sendEmptyMessage(32769);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 开始拍摄流程 分为**倒计时拍摄** **普通拍摄**
     */
    public void capture() {
        // State 0 means no preview is running, so the call is ignored.
        if (cameraState == 0) {
            return;
        }

        // mkdirs runs first, so a missing camera directory is created. A toast appears only when
        // the directory still does not exist afterwards.
        if (!ensureDirectory(CameraStorage.cameraDir)) {
            ToastUtil.showResToast(this, R.string.text_no_sdcard);
            return;
        }

        /* 倒计时拍摄 */
        if (countdownTimer.isEnabled()) {
            // While the timer is idle, the first call sets countdownActive, starts the timer and
            // returns; the zero tick then calls capture() again. A call while the timer reports
            // counting clears countdownActive, hides the overlay, stops the timer and falls
            // through to an immediate shot.
            countdownActive = !countdownTimer.isCounting();

            if (!countdownTimer.isCounting()) {
                countdownTimer.start();

                return;
            } else {
                if (cameraControls.delayRoot.getVisibility() == View.VISIBLE) {
                    cameraControls.delayRoot.setVisibility(View.GONE);
                }
                cameraControls.disableButtons();
                capturing = true;
                countdownTimer.stop();
            }
        }

        /* 普通拍摄 */
        if (cameraState == 4 || (!needsFocus() && cameraState == 1)) {
            // Shoots at once when focus has finished (state 4), or when preview runs (state 1) in
            // a focus mode that needs none. A focus already in flight (state 2) becomes 5, so
            // onAutoFocus will shoot. A preview that needs focus starts autofocus and then becomes
            // 5.
            cameraControls.disableButtons();
            capturing = true;
            capturePhoto(this);
        } else if (cameraState == 2) {
            cameraState = 5;
        } else if (cameraState == 1) {
            startFocus();
            // Overwrites the 2 set by startFocus, so the callback reads 5 as "focus done, shoot
            // now".
            cameraState = 5;
        }
    }

    private Camera.Size choosePictureSize(Camera.Parameters parms) {
        List<Camera.Size> sizes = parms.getSupportedPictureSizes();
        if (sizes != null) {
            List<Camera.Size> results = new ArrayList<Camera.Size>();
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                double ratio2 = (double) size.height / size.width;
                // Keeps only sizes within 0.001 of 4:3 in either orientation. 1600x1200 gives
                // 1.3333 and passes; 1920x1080 gives 1.78 and 0.5625 and is dropped.
                if (Math.abs(ratio - targetAspectRatio) > 0.001 && Math.abs(ratio2 - targetAspectRatio) > 0.001) {
                    continue;
                }
                results.add(size);
            }
            Collections.sort(results, new Comparator() {
                @Override
                public int compare(Object o, Object o2) {
                    return compareSizes((Camera.Size) o, (Camera.Size) o2);
                }

                public int compareSizes(Camera.Size left, Camera.Size right) {
                    // Subtracting left from right sorts the list by descending width.
                    return right.width - left.width;
                }
            });
            // A screen 480 pixels wide or less targets 1280 pixels of width; any wider screen
            // targets 1600.
            int width = appConfig.screenWidth <= 480 ? 1280 : 1600;

            // Walks from the narrowest size upward and returns the first one that reaches the
            // target. With widths 4000, 2592, 1600, 1280 and 640 and a 1600 target, 640 and 1280
            // are skipped and 1600 is returned.
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).width >= width) {
                    return results.get(i);
                }
            }
            // If no 4:3 size reaches the target, the widest 4:3 size is used; if no size is 4:3,
            // the camera's first listed size is used.
            if (results.size() > 0) {
                return results.get(0);
            } else {
                return sizes.get(0);
            }
        }
        // With no size list, null is returned and the caller leaves the picture size unchanged.
        return null;
    }

    /* 拍摄 */
    protected boolean capturePhoto(final Camera.PictureCallback pictureCallback) {
        // Returns true only when a shot was scheduled. In state 3, or with no camera, nothing is
        // scheduled, and the buttons and the capturing flag are reset.
        boolean ret = false;
        if (cameraState != 3 && cameraDevice != null) {

            if (this.isFlashActive()) {
                // For the front screen flash, the overlay goes fully opaque at full brightness.
                // The shot is then delayed 1000 ms so the lit screen shows before takePicture;
                // every other case shoots with no delay.
                this.setOverlayAlpha(1f);
            }

            /* Take Picture */
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraDevice != null) {
                        Camera.Parameters params = cameraDevice.getParameters();
                        params.getPictureSize();
                        Camera.Size size = choosePictureSize(params);
                        if (size != null) {
                            params.setPictureSize(size.width, size.height);
                        }

                        /* Updates Picture Orientation */
                        pictureOrientation = CameraUtil.computePictureRotation(cameraFacing, orientation);
                        pictureOrientation += appConfig.getCameraRotateDegree(cameraFacing);
                        // Brings the sum into range: 270 plus 90 gives (360 + 360) % 360 = 0, and
                        // -90 plus 0 gives (-90 + 360) % 360 = 270.
                        pictureOrientation = (pictureOrientation + 360) % 360;
                        Log.e("camera_degree", "capture mPicOrientation" + pictureOrientation);

                        params.setRotation(pictureOrientation);

                        cameraDevice.setParameters(params);
                        /* Reset Preview Callback */
                        cameraDevice.setPreviewCallback(null);
                        /* 拍摄新的 */
                        cameraDevice.takePicture(null, null, null, pictureCallback);
                        // cameraState stays 3 after the shot until stopPreview sets it to 0 and
                        // startPreview sets it back to 1.
                        cameraState = 3;

                    }
                }
            }, (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (this.isFlashActive() ? 1000 : 0) : 0));
            ret = true;
        } else {
            cameraControls.enableButtons();
            capturing = false;

        }
        return ret;
    }

    private void showPermissionDialog(final int type) {
        // Type 1 explains camera access and type 2 storage access; both hide cancel, so confirm is
        // the only way out. Types 3 and 4 point to the system settings for camera or storage and
        // keep cancel visible.
        final Dialog dialog = new Dialog(this, com.cydelor.engine.R.style.Theme_dialog);
        dialog.setContentView(com.cydelor.engine.R.layout.dialog_back);
        // Since the dialog is not cancelable, back or an outside touch cannot dismiss it without a
        // choice.
        dialog.setCancelable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_confirm).setBackgroundResource(com.cydelor.engine.R.drawable.ripple_bg);
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_cancel).setBackgroundResource(com.cydelor.engine.R.drawable.ripple_bg);
        } else {
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_confirm).setBackgroundResource(com.cydelor.engine.R.drawable.dialog_text_black_selector);
            dialog.findViewById(com.cydelor.engine.R.id.back_dialog_cancel).setBackgroundResource(com.cydelor.engine.R.drawable.dialog_text_black_selector);
        }

        final TextView confirmView = (TextView) dialog.findViewById(com.cydelor.engine.R.id.back_dialog_confirm);
        final TextView cancelView = (TextView) dialog.findViewById(com.cydelor.engine.R.id.back_dialog_cancel);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) confirmView.getLayoutParams();
        // The confirm button is widened to 120 dp, converted to pixels by DensityUtil.
        layoutParams.width = DensityUtil.dpToPx(this, 120.0f);
        confirmView.setLayoutParams(layoutParams);

        if (type == 2) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(getString(com.cydelor.engine.R.string.request_storage_show_tips));
            cancelView.setVisibility(View.GONE);

        } else if (type == 1) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(com.cydelor.engine.R.string.request_camera_show_tips);
            cancelView.setVisibility(View.GONE);

        } else if (type == 3) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(com.cydelor.engine.R.string.request_setting_camera_permission);
            confirmView.setText(getString(com.cydelor.engine.R.string.setting));

        } else if (type == 4) {
            ((TextView) dialog.findViewById(com.cydelor.engine.R.id.alter_dialog_main_text)).setText(com.cydelor.engine.R.string.request_setting_storage_permission);
            confirmView.setText(getString(com.cydelor.engine.R.string.setting));

        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Types 1 and 2 run the permission check again. Types 3 and 4 open the app
                // settings and set the resume flags, so that onResume reopens the camera once the
                // user returns.
                if (type == 1) {
                    PermissionUtil.checkCameraPermission(CameraActivity.this);
                } else if (type == 2) {
                    PermissionUtil.checkStoragePermission(CameraActivity.this);
                } else if (type == 4 || type == 3) {
                    openAppSettings(CameraActivity.this);
                    reopenOnResume = true;
                    cameraAllowed = true;
                }
                dialog.dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the activity outright.
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The two branches cover every SDK level. Level 9 and up opens the app details screen for
        // this package; older levels use the legacy settings component with the package name as an
        // extra.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (android.os.Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty answer is a request cancelled while another was showing: it is asked again later.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {

            /* Result： 获取相机权限 */
            case 1: {
                // A camera grant starts opening at once. A denial shows the explain dialog when a
                // rationale should be shown, otherwise the settings dialog, for the case where the
                // user asked never to be asked again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraOpenThread = new CameraOpenThread();
                    cameraOpenThread.start();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showPermissionDialog(1);
                    } else {
                        showPermissionDialog(3);
                    }
                }
            }
            break;

            /* Result : 获取读写权限 */
            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A storage grant loads the latest thumbnail.
                    thumbnailLoader = new ThumbnailLoader();
                    thumbnailLoader.start();
                } else {
                    if (firstLaunch) {
                        // On first launch, a storage denial writes 0 under "isFirstLaunchInMain".
                        appConfig.saveInt("isFirstLaunchInMain", 0);
                    }
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionDialog(2);
                    } else {
                        showPermissionDialog(4);
                    }
                }
            }
            break;
        }
    }

    private boolean needsFocus() {
        boolean ret = false;
        // One model is always treated as needing no focus. Any exception while reading the focus
        // mode also yields false.
        if (!Build.MODEL.equalsIgnoreCase("GT-N7100")) {
            try {
                String focusMode = cameraDevice.getParameters().getFocusMode();
                // Fixed-focus modes need no focus pass; continuous-picture or auto, for example,
                // returns true.
                if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) &&
                        !focusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED) &&
                        !focusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF)) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void loadThumbnail() {
        // Without storage permission no thread starts, and the current thumbnail is left as it is.
        if (PermissionUtil.checkStoragePermission(this)) {
            thumbnailLoader = new ThumbnailLoader();
            thumbnailLoader.start();
        }
    }

    /**
     * A {@link Thread} For Loading thumbnail from MediaStore
     */
    private class ThumbnailLoader extends Thread {

        @Override
        public void run() {
            Log.e("TAG", "update thumb");
            // Runs off the main thread, so results go to the handler as 8197 with a Uri and Bitmap
            // Pair. A missing result, Uri or Bitmap sends 8198, which clears the thumbnail.
            ThumbnailResult result = thumbnailProvider.loadLatest(CameraActivity.this, contentResolver);

            if (result != null && result.getUri() != null && result.getBitmap() != null) {
                handler.obtainMessage(8197,
                        Pair.create(result.getUri(), result.getBitmap())).sendToTarget();
            } else {
                handler.sendEmptyMessage(8198);
            }
        }
    }

    private void playClickAnimation(View v) {
        ObjectAnimator animator;
        /* 如果动画开始了 */
        if (v.getTag() != null) {
            // The animator is cached in the view's tag. Later calls restart the same animator
            // instead of building a new one.
            animator = (ObjectAnimator) v.getTag();
        } else {

            // Over 800 ms with acceleration, the view grows from 1x to 1.5x while fading from
            // alpha 1 to 0.1.
            animator = ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat("scaleX", 1, 1.5f),
                    PropertyValuesHolder.ofFloat("scaleY", 1, 1.5f),
                    PropertyValuesHolder.ofFloat("alpha", 1, 0.1f)
            );

            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(800);
            v.setTag(animator);
        }
        animator.start();
    }

    public boolean ensureDirectory(String path) {
        if (path != null) {
            File dir = new File(path);
            // The result comes from exists() after mkdirs, so a directory that already existed
            // also returns true. A null path returns false.
            dir.mkdirs();
            return dir.exists();
        }
        return false;
    }

    public void setOverlayAlpha(float alpha) {
        cameraControls.flashView.setAlpha(alpha);
        // With the front screen flash, a warm tint is used, the current system brightness is saved
        // and the window is raised to full brightness. Any other case uses a plain white overlay.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && isFlashActive()) {
            cameraControls.flashView.setBackgroundColor(Color.parseColor("#fffdf5"));
            readScreenBrightness();
            setScreenBrightness(255);
        } else {
            cameraControls.flashView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }
        cameraControls.flashView.setVisibility(View.VISIBLE);

    }

    public boolean isFlashActive() {

        // "Active" means the front camera with "on" selected; a back camera or a null device
        // returns false. For one brand and model, a camera already in torch mode also counts as
        // inactive, because startPreview lit it with enableTorch.
        boolean isActive = true;
        if (cameraDevice == null) {
            isActive = false;
        } else {

            Camera.Parameters params = cameraDevice.getCamera().getParameters();
            String flashMode = params.getFlashMode();
            Log.e("devuser", "flashMode=" + flashMode);

            if (brand.equals("samsung") && model.equals("SM-J700H")) {
                if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT || !flashModes[flashModeIndex].equals(Camera.Parameters.FLASH_MODE_ON) || flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    isActive = false;
                }
            } else {

                if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT || !flashModes[flashModeIndex].equals(Camera.Parameters.FLASH_MODE_ON)) {
                    isActive = false;
                }
            }
        }
        return isActive;
    }

    /**
     * Holds the system brightness read before the front flash; onPictureTaken restores it. It
     * stays 0 until a read succeeds.
     */
    private int originalBrightness = 0;

    private int readScreenBrightness() {

        try {
            // If the setting cannot be found, the previous value is kept and returned.
            originalBrightness = Settings.System.getInt(this.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return originalBrightness;
    }

    public void setScreenBrightness(int brightness) {

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // Default Setting
        if (brightness == -1) {
            // -1 hands brightness control back to the system setting.
            lp.screenBrightness = -1f;
        } else {
            // should between 0.01 - 1
            brightness = brightness > 0 ? brightness : 1;
            // Values at or below 0 become 1 before scaling to 0..1, so 255 gives 1.0 and 0 gives
            // 1/255.
            lp.screenBrightness = (float) brightness / 255;
        }
        window.setAttributes(lp);
    }

    /**
     * Initiates auto focus serquence.
     */
    private void startFocus() {
        // The state is set before autoFocus so that the callback finds 2. capture may then change
        // it to 5.
        cameraState = 2;
        cameraDevice.autoFocus(this);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        /* 自动对焦 后 拍照 */
        if (cameraState == 2) {
            // The success flag is ignored: a failed focus still counts as done (4), or still
            // shoots (5). In any other state, such as 0 after stopPreview, the callback does
            // nothing.
            cameraState = 4;

        } else if (cameraState == 5) {
            capturePhoto(this);
        }
    }

    private void applyPreviewSize() {
        Camera.Parameters params = cameraDevice.getParameters();
        if (params != null) {
            Camera.Size size = choosePreviewSize(params);
            // The chosen size is recorded and passed to surfaceLayout so that the view can match
            // the preview's proportions.
            params.setPreviewSize(size.width, size.height);
            cameraDevice.setParameters(params);

            previewWidth = size.width;
            previewHeight = size.height;

            surfaceLayout.setPreViewSize(previewWidth, previewHeight);
        }
    }

    private Camera.Size choosePreviewSize(Camera.Parameters parms) {
        List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
        List<Camera.Size> results = new ArrayList<Camera.Size>();
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double ratio2 = (double) size.height / size.width;
            // Same 4:3 filter as choosePictureSize; the list is then sorted by descending width.
            if (Math.abs(ratio - targetAspectRatio) > 0.001 && Math.abs(ratio2 - targetAspectRatio) > 0.001) {
                continue;
            }
            results.add(size);
        }
        Collections.sort(results, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return compareSizes((Camera.Size) o, (Camera.Size) o2);
            }

            public int compareSizes(Camera.Size left, Camera.Size right) {
                return right.width - left.width;
            }
        });
        int height = getMaxPreviewSize();
        for (Camera.Size size : results) {
            // Returns the widest 4:3 size whose height fits the cap. With a 720 cap and sizes
            // 1440x1080, 960x720 and 640x480, the 1080 height is too tall and 960x720 is returned.
            if (size.height <= height) {
                return size;
            }
        }
        // If no 4:3 size fits, the camera's first listed size is used, unfiltered.
        return sizes.get(0);
    }

    protected int getMaxPreviewSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        // The cap is the shorter display side, limited to 720: a 1080x1920 display gives 720 and a
        // 480x800 display gives 480.
        int candidate = Math.min(displaySize.x, displaySize.y);
        return candidate > 720 ? 720 : candidate;
    }

    /* 是否支持多种闪光灯模式  */
    private boolean hasMultipleFlashModes() {
        if (cameraDevice == null) {
            return false;
        }
        FlashModeHelper flashModeHelper = new FlashModeHelper();
        List<String> flashModes = flashModeHelper.getFlashModes(cameraDevice.getParameters());
        // A single mode, no modes or a null list all count as unsupported.
        if (flashModes == null || flashModes.size() <= 1) {
            return false;
        }
        return true;
    }

    public void setFlashMode(String flashMode) {
        // Does nothing unless startPreview found more than one flash mode.
        if (!appConfig.flashSupported) {
            return;
        }
        if (cameraDevice != null) {
            Camera.Parameters params = cameraDevice.getParameters();
            if (params != null) {
                params.setFlashMode(flashMode);
                cameraDevice.setParameters(params);
            }
        }
    }

    private void setCameraRotation(int facing) {
        int rotation = CameraUtil.getDisplayRotation(this);
        // The camera output and surfaceLayout receive the same angle, so the view and the preview
        // turn together.
        cameraRotation = CameraUtil.computeCameraRotation(rotation, facing) % 360;
        cameraDevice.setDisplayOrientation(cameraRotation);
        surfaceLayout.setRotation(cameraRotation);
    }

    private boolean setContinuousFocus(Camera.Parameters param) {
        if (param == null) {
            return false;
        }
        List<String> modes = param.getSupportedFocusModes();

        if (modes == null) {
            return false;
        }

        boolean hasContinuous = false;
        boolean hasAuto = false;
        for (String mode : modes) {
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)) {
                hasContinuous = true;
            } else if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)) {
                hasAuto = true;
            }
        }
        // Continuous-picture wins when both modes are offered. Otherwise auto is used, and false
        // is returned when neither exists, leaving the focus mode unchanged.
        if (hasContinuous) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            return true;
        } else if (hasAuto) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result whose extra equals 4098 passes OK up and closes this activity. A
        // missing extra reads as 4097, which changes nothing.
        if (resultCode == RESULT_OK && data != null) {
            switch (data.getIntExtra("shareact_return_type", 4097)) {
                case 4098: {
                    setResult(RESULT_OK);
                    CameraActivity.this.finish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /* Common Vars */
    private OrientationEventListener orientationListener;
    /**
     * The tracker's latest angle, read by capturePhoto when it computes the picture rotation.
     */
    private int orientation = 0;
    private int cameraRotation = 0;
    private int pictureOrientation = 0;
    private Camera.Parameters savedParameters = null;
    private OrientationTracker orientationTracker = null;
    /**
     * Both size choosers keep only sizes within 0.001 of this ratio.
     */
    private double targetAspectRatio = 4.0 / 3.0;

    /**** Flash Icon Vars ****/
    int flashModeIndex = 0;
    /**
     * flashModeIndex selects the user's choice here. Its "on" entry is compared with
     * Camera.Parameters.FLASH_MODE_ON.
     */
    private String[] flashModes = {"off", "on"};

    /* 拍摄状态: 0 未预览, 1 预览中, 2 对焦中, 3 拍照中, 4 已对焦, 5 对焦完成后拍照 */
    public boolean capturing = false;
    /**
     * Written by startPreview, stopPreview, startFocus, capture, capturePhoto and onAutoFocus. The
     * comment above lists the meaning of each value.
     */
    public int cameraState = 0;
    /**
     * True while a started countdown should still shoot when its zero tick calls capture.
     */
    private boolean countdownActive = false;

    /*** Camera Vars ***/
    protected int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Assigned on CameraOpenThread and read on the main thread. It is nulled after release in
     * onPause and switchCamera.
     */
    private CameraDevice cameraDevice = null;
    private CameraOpenThread cameraOpenThread = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * startPreview and stopPreview change cameraState under this lock.
     */
    private Object cameraLock = new Object();
    /**
     * Stays ORIENTATION_UNKNOWN until the first known reading, so the crop extra is false before
     * any rotation is seen.
     */
    private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Set back to true by a storage permission check in onResume and by the settings dialogs;
     * onResume reopens the camera only while it is true.
     */
    boolean cameraAllowed = true;


    public int fileIndex = 0;

    /**
     * Flag To Show Camera Has Been Resumed For onResume
     */
    public boolean reopenOnResume = false;

    private OrientationTracker.OrientationCallback orientationCallback = new OrientationTracker.OrientationCallback() {
        @Override
        public void onOrientationChanged(int degree) {
            // Only stores the angle; capturePhoto reads it when the shot is taken.
            orientation = degree;
        }
    };

    /**
     * Read when the field is initialised, before onCreate runs. On a first launch, a storage
     * denial writes the first-launch setting.
     */
    public boolean firstLaunch = appConfig.isFirstLaunch();
    private ThumbnailProvider thumbnailProvider = new ThumbnailProvider();


    private CountdownTimer.Callback countdownCallback = new CountdownTimer.Callback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onTick(int remainingSeconds) {
            // Ticks above zero show the remaining seconds with the pulse animation. The zero tick
            // shoots only if countdownActive is still set, then hides the overlay.
            if (remainingSeconds > 0) {
                cameraControls.delayRoot.setVisibility(View.VISIBLE);
                cameraControls.delayTimeText.setText("" + remainingSeconds);
                playClickAnimation(cameraControls.delayTimeText);
            } else {
                if (countdownActive) {
                    capture();
                }
                cameraControls.delayRoot.setVisibility(View.GONE);
            }
        }


        @Override
        public void onFinish() {
            //handle finish ui

            cameraControls.delayRoot.setVisibility(View.GONE);
            // Re-enables the buttons and hides the countdown once the timer finishes.
            cameraControls.enableButtons();
        }

        @Override
        public boolean isBlocking() {
            return false;
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void onCancel() {
        }

    };
}
