/*
 * Loads the photo named by the launching intent, fits it to a device-dependent size and, for some
 * launch sources, crops it around the detected face before running face detection through
 * MakeUpEngine. It then applies the chosen makeup item at a strength from 0 to 1 and shows the
 * result with a watermark overlay. The user can compare against the original, move face points in
 * an adjust panel, change strength with a seek bar, pick watermarks and materials, and save a
 * watermarked JPEG for sharing. The working bitmap is shared state: the engine writes both its
 * result and the original back into it in place. A background list loader is started before image
 * processing, which joins it before choosing an item.
 */
package com.cydelor.makeup;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelor.AppConfig;
import com.cydelor.base.BaseActivity;
import com.cydelor.common.analytics.EventTracker;
import com.cydelor.common.util.BitmapUtil;
import com.cydelor.common.util.DeviceUtil;
import com.cydelor.common.util.PermissionRequester;
import com.cydelor.common.util.LogUtil;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.common.util.CameraStorage;
import com.cydelor.common.util.ToastUtil;
import com.cydelor.common.util.ViewUtil;
import com.cydelor.engine.MakeUpEngine;
import com.cydelor.face.FaceInfo;
import com.cydelor.makeup.data.MakeupItem;
import com.cydelor.makeup.data.MakeupMaterialManager;
import com.cydelor.makeup.data.OnlineMakeupItem;
import com.cydelor.makeup.face.MKFacePointActivity;
import com.cydelor.makeup.widget.MakeListItemView;
import com.cydelor.makeup.widget.MakeupListAdapter;
import com.cydelor.makeup.widget.ScaledImageView;
import com.cydelor.makeup.widget.MakeupFacePanel;
import com.cydelor.util.StorageUtil;
import com.cydelor.watermark.Watermark;
import com.cydelor.watermark.WatermarkListAdapter;
import com.cydelor.watermark.WatermarkListView;
import com.cydelor.watermark.WatermarkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own listener for the back and save buttons, the strength seek bar and the makeup
 * list, so the fields below are read and written from both UI callbacks and the background
 * runnables.
 */
public class MakeupActivity extends  BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MakeupListAdapter.OnItemClickListener {
    private static final String TAG = MakeupActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private MakeupListAdapter adapter;
    /**
     * Supplies the local and online makeup items and runs the downloads of online items.
     */
    private MakeupMaterialManager materialManager;
    private View minorAdjustView;
    /**
     * Face count from the last engine detection; makeup is applied only while it is above zero.
     * onActivityResult forces it to 1 after a face is marked by hand.
     */
    private int faceCount;
    /**
     * List position of selectedItem, used to highlight and scroll the list; -1 when indexOfItem
     * finds no match, which skips that list sync.
     */
    private int currentIndex;
    /**
     * Background loader from loadMakeupList. processImage joins it, so it must be started first,
     * as onCreate does.
     */
    private Thread loadThread;

    private ImageView backView;
    private ImageView saveView;

    private Uri imageUri;
    /**
     * Working image shared with the engine: makeupEffect renders into it and the compare listener
     * swaps the original and the result into this same object.
     */
    private Bitmap bitmap;
    /**
     * Size of the bitmap as first loaded, before any crop; makeupEffect receives these values even
     * after a crop has replaced the bitmap.
     */
    private int imageWidth;
    private int imageHeight;
    private ImageButton compareButton;
    private com.cydelor.makeup.widget.ScaledImageView displayView;
    private ImageView adjustButton;
    private MakeUpEngine engine;
    private Dialog noFaceDialog;
    private SeekBar seekBar;
    private TextView progressText;
    /**
     * Set by saveBitmapToFile. save reuses the file and its MediaStore URI only while both are
     * non-null and nothing has changed since.
     */
    private String savedPath = null;
    private Uri savedUri = null;
    /**
     * Set whenever makeup is applied; it asks for quit confirmation in onBackPressed and forces a
     * new file in save.
     */
    private boolean edited = false;
    /**
     * Also forces save to write a new file. setupWatermark sets it at startup, so the first save
     * always writes.
     */
    private boolean watermarkChanged = false;
    private List<MakeupItem> makeupItems = new ArrayList<>();
    private MakeupItem selectedItem = null;
    private WatermarkListView watermarkList = null;
    protected Animation showAnimation = null;
    protected Animation hideAnimation = null;
    private int watermarkIndex = 0;
    /**
     * Bound on decoded width and height. loadBitmap lowers it on weaker devices, and the same
     * bound limits the decode of the engine's crop bytes.
     */
    private int maxSize = 1600;
    private MakeupFacePanel adjustController = null;
    private String imagePath = "";
    /**
     * Bytes returned by the engine's crop of the raw file buffer, decoded into the working bitmap.
     */
    private byte[] cropData = null;

    /**
     * Re-entry guard for applyMakeup. It is set before the engine call and cleared only later on
     * the UI thread, so any call made in between is dropped, not queued.
     */
    boolean applying = false;
    /**
     * Strength as a percentage, reported in the save event; it starts at 80 to match the default
     * 0.8 strength.
     */
    private int beautyLevel = 80;

    /**
     * Created during construction on the main thread, so the label runnable it posts runs on the
     * UI thread.
     */
    protected android.os.Handler progressHandler = new android.os.Handler();
    /**
     * Hides the percentage label with a 500 ms fade. showProgress reposts it, so the label goes
     * away one second after the last change.
     */
    Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressText.setVisibility(View.GONE);
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(anim);
            set.setFillEnabled(true);
            progressText.setAnimation(set);
            set.startNow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_makeup);
        imageUri = getIntent().getData();
        mirrored = getIntent().getBooleanExtra("mirror", false);
        shareFrom = getIntent().getIntExtra("share_from_activity", 0);
        // Created before the null check, so onDestroy, which calls engine.unInit without a null
        // test, still has an engine when the activity finishes at once.
        engine = new MakeUpEngine(getApplicationContext());
        if(imageUri == null) {
            finish();
        }
        else {
            // The "path" extra is the file path of the same image; without it imagePath stays
            // empty and the bounds read below is skipped.
            imagePath = getIntent().hasExtra("path") ? getIntent().getStringExtra("path") : imagePath;
            Log.e("mkdebug", "mPath:" + imagePath);
            if(!TextUtils.isEmpty(imagePath)){
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A bounds-only decode reads the original pixel size without allocating pixels; on
                // a decode error BitmapFactory leaves outWidth and outHeight at -1.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, opt);
                engine.mOriWidth = opt.outWidth;
                engine.mOriHeight = opt.outHeight;
                Log.e("mkdebug", "ori w:" + engine.mOriWidth + " h:" + engine.mOriHeight);
            }
            // Makes sure appConfig has a context before its stored settings are read below.
            if (appConfig.context == null) {
                appConfig.context = getApplicationContext();
            }
            // Restores the item path that applyMakeup saved last time. An item that is not valid
            // is dropped, so processImage picks a default.
            String itemPath = appConfig.getMakeupItemPath();
            if (!TextUtils.isEmpty(itemPath)) {
                selectedItem = new MakeupItem(getApplication(), itemPath);
                if (!selectedItem.isValid()) {
                    selectedItem = null;
                }
            }
            materialManager = new MakeupMaterialManager(getApplication());
            // Order matters: initViews creates displayView, which setupWatermark uses, and
            // loadMakeupList starts loadThread, which processImage joins.
            initViews();
            setupWatermark();
            loadMakeupList();
            processImage();
        }
    }

    /**
     * Returns the whole content of path as bytes. It first tries an asset of that name, copying it
     * through a ByteArrayOutputStream in buf-sized chunks. If the asset cannot be opened, it reads
     * the file on disk into buf, which is sized to the file length. It returns null only when the
     * file read fails too.
     */
    private byte[] loadBuffer(String path){
        InputStream in = null;
        File file = new File(path);
        // The buffer is sized to the file length so the fallback file read can fill it. A length
        // of zero, as for a file that does not exist, falls back to a 1024-byte buffer.
        int len = (int)file.length();
        byte[] buf = new byte[len];
        if (buf == null || buf.length == 0)
            buf = new byte[1024];
        try {
            in = getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
            // After the asset copy, buf is replaced by an array of exactly the number of bytes
            // read.
            buf = out.toByteArray();
        }
        catch (IOException e){
            if (in != null){
                try{
                    in.close();
                }catch (IOException e2){
                }
            }
            in = null;
            // Fallback for when the asset cannot be opened: a plain read of the file on disk into
            // the length-sized buffer.
            try{
                in = new FileInputStream(file);
                in.read(buf);
            }catch (IOException e3){
                StackTraceElement[] stack = e3.getStackTrace();
                Log.e(TAG, "Err in loadBuff IOException--->Line" + stack[0].getLineNumber());
                return null;
            }finally {
                if (in != null){
                    try{
                        in.close();
                    }catch (IOException e3){

                    }
                }
            }
        }finally {
            if (in != null){
                try{
                    in.close();
                }catch (IOException e){

                }
            }
        }
        return buf;
    }

    /**
     * Loads the push-in and push-out animations and applies the stored watermark to the display.
     * Picking a watermark updates the display and the index reported in events, and stores its
     * position in WatermarkManager's list. indexOf gives -1 for an unknown entry, and any
     * exception from storing it is ignored.
     */
    private void setupWatermark() {
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.push_in);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.push_out);
        watermarkIndex = appConfig.getWatermarkIndex();
        displayView.setWaterMark(currentWatermark(), watermarkIndex);
        watermarkChanged = true;

        watermarkList = (WatermarkListView) findViewById(R.id.watermark_list);
        watermarkList.setCurrentIndex(watermarkIndex);
        watermarkList.setDownClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideWatermarkList();
            }
        });
        watermarkList.setOnWaterSelectedListener(new WatermarkListAdapter.OnWaterSelectedListener() {
            public void onWaterSelected(Watermark watermark, int index) {
                Map<String, String> map = new HashMap<>();
                map.put("watermark_name", "" + index);
                watermarkIndex = index;
                EventTracker.logEventWithParams(getApplicationContext(), "beautyEdit_watermark_click", map);
                displayView.setWaterMark(watermark, index);
                watermarkChanged = true;
                try {
                    appConfig.setWatermarkIndex(WatermarkManager.getWatermarks().indexOf(watermark));
                } catch (Exception localException) {
                }
            }
        });
    }

    /**
     * Runs only while appConfig reports a first watermark load: it shows the picker, then hides it
     * one second later. It is called after every makeup render, so how often it fires depends on
     * isFirstWatermarkLoad.
     */
    private void autoShowWatermark() {
        if (appConfig.isFirstWatermarkLoad()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showWatermarkList();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            hideWatermarkList();
                        }
                    }, 1000L);
                }
            });
        }
    }

    public void showWatermarkList() {
        // The visibility guard keeps the push-in animation from replaying while the list is
        // already shown.
        if (watermarkList.getVisibility() != View.VISIBLE) {
            watermarkList.setVisibility(View.VISIBLE);
            watermarkList.startAnimation(showAnimation);
            watermarkList.bringToFront();
        }
    }

    /**
     * Hides and plays the push-out animation without checking visibility.
     */
    private void hideWatermarkList() {
        watermarkList.setVisibility(View.GONE);
        watermarkList.startAnimation(hideAnimation);
    }

    public Watermark currentWatermark() {
        // Returns null when watermarks are off; otherwise it returns the entry at the stored
        // index, which must be in range of WatermarkManager's list.
        return (!appConfig.shouldSetWatermark()) ? null : WatermarkManager.getWatermarks().get(appConfig.getWatermarkIndex());
    }

    public Bitmap getWatermarkedBitmap() {
        // saveBitmapToFile recycles the returned bitmap only when it is a separate object from the
        // working bitmap.
        return this.displayView.drawWatermark(this.bitmap);
    }

    /**
     * Looks up and wires the views. Compare, the seek bar and adjust start disabled, and
     * applyMakeup enables them after the first successful render.
     */
    private void initViews() {
        backView = (ImageView) findViewById(R.id.iv_makeup_back);
        backView.setOnClickListener(this);
        saveView = (ImageView) findViewById(R.id.iv_makeup_save);
        saveView.setOnClickListener(this);
        displayView = (ScaledImageView) findViewById(R.id.iv_display);
        displayView.setOnViewClickListener(displayClickListener);
        compareButton = (ImageButton) findViewById(R.id.makeup_btn_compare);
        compareButton.setOnTouchListener(compareTouchListener);
        compareButton.setEnabled(false);
        seekBar = (SeekBar) findViewById(R.id.makeup_seek);
        seekBar.setEnabled(false);
        progressText = (TextView) findViewById(R.id.tv_showProgress);
        progressText.setShadowLayer(3f, 0f, 1f, Color.parseColor("#4D000000"));
        seekBar.setOnSeekBarChangeListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv_makeup);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MakeupListAdapter(this, this);
        recyclerView.setAdapter(adapter);

        minorAdjustView = findViewById(R.id.minor_adjust_point_view);
        // An empty click listener makes the adjust panel consume taps so they do not reach the
        // views beneath it.
        minorAdjustView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {}
        });
        // When the panel reports an adjustment, makeup is reapplied at the default strength
        // through applyDefaultLevel.
        adjustController = new MakeupFacePanel(this, engine, new MakeupFacePanel.OnAdjustListener() {
            @Override
            public void onAdjust() {
                applyDefaultLevel();
            }
        });
        adjustButton = (ImageView) findViewById(R.id.adjust_btn);
        adjustButton.setEnabled(false);
        adjustButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The panel receives the current working bitmap each time before adjust mode
                // opens.
                adjustController.setBitmap(bitmap);
                EventTracker.logEvent(getApplicationContext(), "beautyEdit_transferPoint_click");
                enterAdjustMode();
            }
        });
    }

    /**
     * The runnable handed to ViewUtil.showProgressAndRun loads the image and initialises the
     * engine on it. For eligible launch sources it crops around the face, then detects faces and
     * shows the bitmap. Next it waits for the list loader, picks an item, and either applies
     * makeup at 0.8 or shows the no-face dialog. View changes inside it go through runOnUiThread.
     */
    private void processImage(){
        ViewUtil.showProgressAndRun(this, new Runnable(){
            public void run(){
                Bitmap bmp = null;
                // A live bitmap is not loaded again; a failed decode finishes the activity.
                if(imageUri != null && (bitmap == null || bitmap.isRecycled())){
                    bmp = loadBitmap(imageUri);
                    if(bmp == null){
                        finish();
                        return;
                    }
                }
                imageWidth = bmp.getWidth();
                imageHeight = bmp.getHeight();
                // The engine first works on the whole image; the crop branches re-initialise it on
                // the cropped result.
                engine.initEngine(bmp);
                float scale = 1.0f;
                if (imageWidth < imageHeight)
                    scale = (float)Math.round((float)imageWidth / (float)imageHeight * 100) / 100.0f;//two point
                // true when the aspect ratio lies outside 0.7..0.8
                boolean isScale = (scale >= 0.7f && scale <= 0.8f) ? false : true;
                Log.e("mkdebug", "isScale:" + isScale + " scale:" + scale);
                // Only launch source 8193, or 8194 with a true "crop" extra, may be cropped.
                boolean mayCrop = shareFrom == 8193 || (shareFrom == 8194 && getIntent().getBooleanExtra("crop", false));
                if (mayCrop && isScale){
                    LogUtil.startTimer("JNI face Rect");
                    // Detection with argument 0 runs on the full image before the crop rectangle
                    // is taken; every later detection uses 1.
                    faceCount = engine.detectFacePoint(0);
                    LogUtil.stopTimer("JNI face Rect");
                    // Whole mebibytes, rounded down: a 1.5 MiB file gives 1 and has its raw bytes
                    // loaded into engine.mBuffData, while a 2.3 MiB file gives 2 and is not
                    // loaded.
                    int len = (int)new File(imagePath).length() / 1024 / 1024;
                    if (len < 2)
                        engine.mBuffData = loadBuffer(imagePath);
                    Log.e("mkdebug", "len:" + len);
                    // With no face found, engine.creatNoFaceCenterData is called before
                    // getCropRect.
                    if (faceCount <= 0) {
                        engine.creatNoFaceCenterData();
                    }
                    // javaCrop true selects cropping the decoded bitmap in Java. It stays false,
                    // which selects the engine's crop of the raw buffer, only when the path is
                    // empty or ends in jpg or jpeg (case-sensitive), the file is under 2 MiB and
                    // the image is not mirrored (the raw buffer is not).
                    boolean javaCrop = false;
                    if (!mirrored && (TextUtils.isEmpty(imagePath) || (imagePath != null && (imagePath.endsWith("jpg") || imagePath.endsWith("jpeg"))))){
                        javaCrop = false;
                    }
                    else{
                        javaCrop = true;
                    }
                    if (!javaCrop){
                        // A file of 2 MiB or more never had its buffer loaded above, so it must be
                        // cropped from the decoded bitmap.
                        if (len >= 2)
                            javaCrop = true;
                    }
                    // The flag passed is true for the engine-buffer path and false for the bitmap
                    // path.
                    RectF rect = engine.getCropRect(!javaCrop);
                    if (javaCrop){
                        Log.e("mkdebug", "jave crop");
                        LogUtil.startTimer("jave crop Button");
                        Bitmap bitmapTmp = null;
                        if (rect != null){
                            // Rectangle edges are truncated to whole pixels before the sub-bitmap
                            // is cut.
                            bitmapTmp = Bitmap.createBitmap(bmp, (int)rect.left, (int)rect.top, (int)rect.width(), (int)rect.height());
                        }
                        LogUtil.stopTimer("jave crop Button");
                        LogUtil.startTimer("faceOutLine");
                        if (bitmapTmp != null){
                            applyCroppedBitmap(bitmapTmp);
                            LogUtil.stopTimer("faceOutLine");
                        }
                        else{
                            // With no rectangle, detection runs on the full image the engine
                            // already holds, and that image stays the working bitmap.
                            faceCount = engine.detectFacePoint(1);
                            bitmap = bmp;
                        }
                    }
                    else{//JNI crop
                        Log.e("mkdebug", "JNI crop");
                        LogUtil.startTimer("JNI crop Button");
                        // The engine cuts the rectangle from the raw buffer; the bytes are decoded
                        // no larger than maxSize on each side.
                        cropData = engine.getCropBuffData(rect);
                        LogUtil.stopTimer("JNI crop Button");
                        Bitmap bitmapTmp = BitmapUtil.decodeByteArray(cropData, maxSize, maxSize);
                        LogUtil.startTimer("face check");
                        if (bitmapTmp != null){
                            applyCroppedBitmap(bitmapTmp);
                            LogUtil.stopTimer("face check");
                        }
                        else{
                            // If the crop bytes cannot be decoded, the code falls back to the full
                            // image, as in the bitmap branch.
                            faceCount = engine.detectFacePoint(1);
                            bitmap = bmp;
                        }
                    }
                }
                else{
                    //c检查人脸
                    faceCount = engine.detectFacePoint(1);
                    // Ineligible or well-proportioned images skip cropping: detection runs on the
                    // whole image, which becomes the working bitmap.
                    bitmap = bmp;
                }
                runOnUiThread(new Runnable(){
                    public void run() {
                        if(bitmap != null && !bitmap.isRecycled()){
                            displayView.setImageBitmap(bitmap);
                        }
                    }
                });
                try{
                    // Waiting here ensures makeupItems is complete before an item is chosen; an
                    // interruption is only logged and the code carries on.
                    loadThread.join();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                // With no restored item, the first list entry is taken. A restored item not found
                // by path falls back to getFirstAvailableItem, which also sets currentIndex. With
                // an empty list, indexOfItem returns -1 without touching the item, and
                // getFirstAvailableItem returns null.
                if (selectedItem == null && makeupItems != null && makeupItems.size() > 0){
                    selectedItem = makeupItems.get(0);
                    currentIndex = 0;
                }
                else{
                    currentIndex = indexOfItem(makeupItems, selectedItem);
                    if (currentIndex == -1)
                        selectedItem = getFirstAvailableItem();
                }

                if (faceCount > 0){
                    // The face points are loaded into the adjust panel before the first render so
                    // the panel matches what the engine detected.
                    adjustController.loadFacePoints();
                    if (engine != null && engine.isAvailable() && selectedItem != null){
                        applyMakeup(0.8f);
                    }
                }
                else{
                    runOnUiThread(new Runnable(){
                        public void run(){
                            showNoFaceDialog();
                        }
                    });
                }
            }
        }, handler);
    }

    /**
     * Trims the crop down to multiples of 8 on each side, for example 1023 x 767 to 1016 x 760,
     * and recycles the untrimmed copy. It then re-initialises the engine on the result and
     * overwrites faceCount with a new detection.
     */
    private void applyCroppedBitmap(Bitmap bitmapTmp){
        if (bitmapTmp.getWidth() % 8 != 0 || bitmapTmp.getHeight() % 8 != 0){
            bitmap = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth() / 8 * 8, bitmapTmp.getHeight() / 8 * 8);
            bitmapTmp.recycle();
        }
        else{
            bitmap = bitmapTmp;
        }
        engine.unInit();
        engine.initEngine(bitmap);
        faceCount = engine.detectFacePoint(1);
    }

    /**
     * Picks the first entry that is non-null and not an OnlineMakeupItem and stores its position
     * in currentIndex. If no entry qualifies, the loop runs out and the last element is returned
     * with currentIndex unchanged; an empty or null list gives null.
     */
    public MakeupItem getFirstAvailableItem() {
        if ((this.makeupItems != null) && (this.makeupItems.size() > 0)) {
            MakeupItem item = null;
            for (int i = 0; i < this.makeupItems.size(); i++) {
                item = this.makeupItems.get(i);
                if ((item != null) && (!(item instanceof OnlineMakeupItem))) {
                    this.currentIndex = i;
                    break;
                }
            }
            return item;
        }
        return null;
    }

    /**
     * From the "mirror" extra. It flips the loaded image, forces the bitmap crop path and is
     * passed on to the face-marking screen.
     */
    boolean mirrored;
    /**
     * From the "share_from_activity" extra. It decides crop eligibility, sets come_from in the
     * save event (8194 is reported as camera) and is forwarded to the share screen.
     */
    private int shareFrom;
    @Override
    public void onMakeupItemSelected(final MakeListItemView mView, final MakeupItem item, final int pos) {
        if((item != null) && (item instanceof OnlineMakeupItem) && (!NetworkUtil.isNetworkAvailable(this))){
            runOnUiThread(new Runnable(){
                public void run(){
                    ToastUtil.showResToast(MakeupActivity.this, R.string.sns_msg_network_unavailable);
                }
            });
            return;
        }
        else{
            selectedItem = item;
            currentIndex = pos;
            if (selectedItem instanceof OnlineMakeupItem){
                final String itemName = ((OnlineMakeupItem)item).getItemName();
                // The tag keeps the tapped position so the success callback can later check that
                // the user has not picked another item in the meantime.
                mView.setTag(Integer.valueOf(pos));
                this.adapter.addDownloading(pos);
                mView.setDownIconVisible(View.GONE);
                mView.setProgressDownloadVisible(View.VISIBLE);
                materialManager.download(mView, item, new PermissionRequester.Callback(){
                    public void onSuccess(){
                        mView.setProgressDownloadVisible(View.GONE);
                        adapter.removeDownloading(pos);
                        materialManager.removeDownloadTask(itemName);
                        replaceWithDownloaded((OnlineMakeupItem)item);
                        // The adapter is refreshed only once no downloads remain, and the item is
                        // applied only if currentIndex still equals the tagged position.
                        if (materialManager.getDownloadTasks().size() == 0){
                            adapter.setItems(makeupItems);
                            if (currentIndex == ((Integer)mView.getTag()).intValue()){
                                recyclerView.scrollToPosition(pos);
                                if (faceCount > 0){
                                    ViewUtil.showProgressAndRun(MakeupActivity.this, new Runnable(){
                                        public void run(){
                                            applyMakeup(0.8f);
                                        }
                                    }, handler);
                                }
                                else{
                                    showNoFaceDialog();
                                }
                                // Resets the bar to 80 percent of its max, for example 80 of 100,
                                // matching the 0.8 strength just applied.
                                seekBar.setProgress((int)((float)seekBar.getMax() * 0.8f));
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message){
                        ToastUtil.showResToast(MakeupActivity.this, R.string.sns_msg_network_unavailable);
                        mView.setDownIconVisible(View.VISIBLE);
                        mView.setProgressDownloadVisible(View.GONE);
                        adapter.removeDownloading(pos);
                        materialManager.removeDownloadTask(itemName);
                    }

                    @Override
                    public void onProgress(int progress){
                        mView.setDownloadProgress(progress);
                    }

                });
            }
            else{
                applyDefaultLevel();
            }
        }
    }

    /**
     * Applies at 0.8 strength when a face is known, otherwise asks for manual marking. The seek
     * bar is set to 80 percent in both cases.
     */
    private void applyDefaultLevel() {
        if (this.faceCount > 0) {
            ViewUtil.showProgressAndRun(this, new Runnable() {
                public void run() {
                    applyMakeup(0.8f);
                }
            }, this.handler);
        } else {
            showNoFaceDialog();
        }
        this.seekBar.setProgress((int) (this.seekBar.getMax() * 0.8f));
    }

    /**
     * Synchronized, and skipped while a render is pending or no valid item is selected. It logs
     * the choice, then on the UI thread highlights the item, sets edited, enables adjust and
     * stores the item path. The engine renders selectedItem into the working bitmap in place at
     * the given strength from 0 to 1. A later UI step shows the result, enables compare and the
     * seek bar, clears applying and may flash the watermark picker.
     */
    public synchronized void applyMakeup(float progress) {
        if ((!this.applying)&& (selectedItem != null) && (selectedItem.isValid()) ) {
            Map<String,String> params1 = new HashMap<String, String>();
            params1.put("beauty_name", selectedItem.getName());
            EventTracker.logEventWithParams(getApplicationContext(), "beautyEdit_beautyItem_click", params1);
            runOnUiThread(new Runnable() {
                public void run() {
                    if ((recyclerView != null) && (adapter != null) && (currentIndex > -1)) {
                        adapter.setSelectedPosition(currentIndex);
                        recyclerView.scrollToPosition(currentIndex);
                    }
                    edited = true;
                    compareButton.setImageResource(R.drawable.but_original_normal);
                    adjustButton.setImageResource(R.drawable.makeup_adjust_btn_selector);
                    adjustButton.setEnabled(true);
                    // The stored path is what onCreate reads back through getMakeupItemPath to
                    // reselect this item on the next start.
                    appConfig.setMakeupItemPath(selectedItem.getPath());
                }
            });
            if ( engine != null && engine.isAvailable() && selectedItem != null){
                // Set inside the synchronized method but cleared only in the posted UI runnable,
                // so the guard covers the time until the display is refreshed.
                applying = true;
                engine.makeupEffect(selectedItem.getPath(), imageWidth, imageHeight, progress, bitmap);
                runOnUiThread(new Runnable(){
                    public void run(){
                        if (bitmap != null && !bitmap.isRecycled() && displayView != null){
                            displayView.setImageBitmap(bitmap);
                            if (adjustController != null && adjustController.facePointView != null){
                                adjustController.facePointView.setImageBitmap(bitmap);
                            }
                        }
                        compareButton.setEnabled(true);
                        seekBar.setEnabled(true);
                        applying = false;
                        autoShowWatermark();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back goes through onBackPressed so the same confirmation rules apply; save writes or
        // reuses the output.
        int viewId = v.getId();
        if (viewId == R.id.iv_makeup_back) {
            onBackPressed();
        } else if (viewId == R.id.iv_makeup_save) {
            save();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Restores the top bar and hides the adjust panel; the makeup image is not re-rendered here.
     */
    public void exitAdjustMode() {
        findViewById(R.id.makeup_top_rl).setVisibility(View.VISIBLE);
        minorAdjustView.setVisibility(View.GONE);
    }

    /**
     * Lets the panel load its makeup source before the top bar is hidden and the adjust panel is
     * shown.
     */
    private void enterAdjustMode() {
        adjustController.loadMakeUpSource();
        findViewById(R.id.makeup_top_rl).setVisibility(View.GONE);
        minorAdjustView.setVisibility(View.VISIBLE);
        // The key points are focused on a later message, after the panel has been made visible.
        handler.post(new Runnable() {
            public void run() {
                adjustController.focusOnKeyPoints();
            }
        });
    }

    /**
     * Inside adjust mode, one press closes, in order, the help overlay (recording false under
     * "key_makeup_help_view"), then the guide, then cancels the point edit and leaves the mode.
     * Outside it, unsaved edits raise a quit confirmation; otherwise the default back action runs.
     */
    @Override
    public void onBackPressed() {
        EventTracker.logEvent(getApplicationContext(), "beautyEdit_back_click");
        if(minorAdjustView.getVisibility() == View.VISIBLE){
            if(adjustController.helpView.getVisibility() == View.VISIBLE){
                AppConfig.getInstance().saveBoolean("key_makeup_help_view", false);
                adjustController.helpView.setVisibility(View.GONE);
            }
            else if(adjustController.guideView.getVisibility() == View.VISIBLE){
                adjustController.guideView.setVisibility(View.GONE);
            }
            else{
                adjustController.cancelEdit();
                exitAdjustMode();
            }
        }
        else if (edited){
            final Dialog dialog = createDialog(R.string.edt_lnl_quitmsg);
            dialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The dialog is not shown while the activity is finishing.
            if (!isFinishing()) {
                dialog.show();
            }
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Recycles the working bitmap and the shared face-mark copy, and releases the engine and the
     * adjust panel before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.bitmap != null && !this.bitmap.isRecycled()){
            this.bitmap.recycle();
            this.bitmap = null;
        }
        if (appConfig.faceMarkBitmap != null && !appConfig.faceMarkBitmap.isRecycled()){
            appConfig.faceMarkBitmap.recycle();
            appConfig.faceMarkBitmap = null;
        }
        engine.unInit();
        engine = null;
        edited = false;
        if (this.adjustController != null){
            this.adjustController.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                // 4354 is the request code that save uses for the share screen. Its return type,
                // defaulting to 4097, is passed up to this activity's caller, and this activity
                // finishes.
                case 4354:
                    int type = data.getIntExtra("shareact_return_type", 4097);
                    Intent intent = new Intent();
                    intent.putExtra("shareact_return_type", type);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                // 4353 is the request code that the no-face dialog uses for MKFacePointActivity. A
                // returned FaceInfo is set on the engine as the single face, the panel reloads its
                // points and makeup is applied at 0.8.
                case 4353:
                    FaceInfo info = data.getParcelableExtra("mk_face_info");
                    if (this.engine != null && info != null && engine.isAvailable()){
                        faceCount = 1;
                        engine.setFace(info);
                        adjustController.loadFacePoints();
                        ViewUtil.showProgressAndRun(this, new Runnable(){
                            public void run() {
                                applyMakeup(0.8f);
                            }
                        }, handler);
                    }
                    break;
            }
        }
    }

    /**
     * Logs save analytics, then writes a new watermarked file when the image or watermark changed,
     * or when there is no earlier file; otherwise it reuses the earlier file. The output goes to
     * the share screen when appConfig.useShareActivity is set, or to a system send chooser
     * otherwise. A failed write returns before the flags are cleared, so the next tap tries again.
     */
    private void save() {
        String comeFrom = shareFrom == 8194 ? "camera" : "gallery";
        Map<String,String> map = new HashMap<>();
        map.put("beauty_name", selectedItem.getName());
        map.put("beauty_level", "" + beautyLevel);
        map.put("come_from", comeFrom);
        map.put("is_transferPoint", adjustController.pointsChanged ? "yes" : "no");
        map.put("is_transferMakeup", adjustController.makeUpBtnClicked ? "yes" : "no");
        EventTracker.logEventWithParams(getApplicationContext(), "beautyEdit_save_click", map);

        Map<String,String> map1 = new HashMap<>();
        map1.put("watermark_name", "" + watermarkIndex);
        EventTracker.logEventWithParams(getApplicationContext(), "beautyEdit_watermark_save_click", map1);

        // Unchanged content with an existing file skips the write and reuses savedPath and
        // savedUri.
        if (edited || watermarkChanged || savedUri == null || savedPath== null){
            if(appConfig.useShareActivity){
                try {
                    saveBitmapToFile();
                } catch (IOException ex) {
                    Toast.makeText(this, R.string.file_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.setClassName("com.cydelor.makeup", "com.cydelor.share.ShareActivity");
                intent.putExtra("share_from_activity", shareFrom);
                intent.setData(savedUri);
                Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanFileIntent.setData(Uri.fromFile(new File(this.savedPath)));
                sendBroadcast(scanFileIntent);
                intent.putExtra("share_Image_Path", this.savedPath);
                // The share screen is started only if the explicit intent resolves; otherwise
                // nothing further happens.
                if (getPackageManager().resolveActivity(intent, 131072) != null)
                    startActivityForResult(intent, 4354);
            }
            else{
                try {
                    saveBitmapToFile();
                    Toast.makeText(this, R.string.edit_save_succeed, Toast.LENGTH_SHORT).show();
                    shareImage();
                } catch (Exception ex) {
                    Toast.makeText(this, R.string.file_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        else{
            if (appConfig.useShareActivity){
                Intent intent = new Intent();
                intent.setClassName("com.cydelor.makeup", "com.cydelor.share.ShareActivity");
                intent.putExtra("share_from_activity", shareFrom);
                intent.setData(savedUri);
                intent.putExtra("share_Image_Path", this.savedPath);
                if (getPackageManager().resolveActivity(intent, 131072) != null)
                    startActivityForResult(intent, 4354);
            }
            else{
                shareImage();
            }
        }
        // Cleared so a second save with no changes reuses the same file.
        edited = false;

        watermarkChanged = false;
    }

    /**
     * Sends the MediaStore URI from the last write through a plain ACTION_SEND chooser for images.
     */
    private void shareImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, savedUri);
        startActivity(intent);
    }

    /**
     * Builds makeupItems on a background thread. When there are online items, the list follows
     * their order: each entry is the local item whose file name matches, or the online placeholder
     * when none matches. Local items without an online match are left out in that case. With no
     * online items, every local item is listed. The adapter is updated on the UI thread only for a
     * non-empty list.
     */
    private void loadMakeupList() {
        loadThread = new Thread(new Runnable() {
            public void run() {
                List<MakeupItem> allItems = materialManager.loadLocalItems(getApplication());
                makeupItems.clear();
                List<OnlineMakeupItem> downloadedItems = materialManager.getOnlineItems();
                if ((downloadedItems != null) && (downloadedItems.size() > 0)) {
                    for (OnlineMakeupItem downloaded : downloadedItems) {
                        boolean isNotDownloaded = true;
                        for (MakeupItem item : allItems) {
                            // For example, online paths ending "/p1" and "/p2" with one local item
                            // ending "/p2" give the list [online p1, local p2].
                            if (isSameFileName(item.getPath(), downloaded.getPath())) {
                                isNotDownloaded = false;
                                makeupItems.add(item);
                                break;
                            }
                        }
                        if (isNotDownloaded) {
                            makeupItems.add(downloaded);
                        }
                    }
                }
                else{
                    for (MakeupItem item : allItems) {
                        makeupItems.add(item);
                    }
                }

                if (makeupItems.size() > 0) {
                    runOnUiThread(new Runnable(){
                        public void run(){
                            adapter.setItems(makeupItems);
                        }
                    });
                }
            }
        });
        loadThread.start();
    }

    /**
     * Compares the text after the last slash. Both paths need a slash: "a/b/rose" and "c/rose"
     * match, but "rose" and "c/rose" do not, and null on either side gives false.
     */
    public boolean isSameFileName(String path1, String path2){
        if (path1 != null && path2 != null){
            int index1 = path1.lastIndexOf("/");
            int index2 = path2.lastIndexOf("/");
            if (index1 > -1 && index2 > -1){
                String name1 = path1.substring(index1+1);
                String name2 = path2.substring(index2+1);
                if (name1.equals(name2))
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
        else{
            return false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(final SeekBar bar) {
        seekBar.setEnabled(false);
        ViewUtil.showProgressAndRun(this, new Runnable(){
            public void run(){
                applyMakeup(bar.getProgress() * 1.0f / bar.getMax());
            }
        }, handler);
        beautyLevel = (int)(bar.getProgress() * 1.0f / bar.getMax() * 100);
    }

    /**
     * Matches by equal path strings and returns -1 when none match. Each list item must have a
     * non-null path, and byItem must be non-null once the list is not empty.
     */
    private int indexOfItem(List<MakeupItem> items, MakeupItem byItem) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            String name = items.get(i).getPath();
            if (name.equals(byItem.getPath())) {
                return i;
            }
        }
        return -1;
    }

    private void showNoFaceDialog() {
        // Any dialog that is already showing is dismissed first, so at most one no-face dialog is
        // on screen.
        if (this.noFaceDialog != null && this.noFaceDialog.isShowing()) {
            this.noFaceDialog.dismiss();
            this.noFaceDialog = null;
        }
        this.noFaceDialog = createDialog(R.string.edt_lbl_noface);
        this.noFaceDialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noFaceDialog.dismiss();
                // The manual marking screen gets an RGB_565 copy of the current image through
                // appConfig.faceMarkBitmap, which onDestroy recycles.
                appConfig.faceMarkBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                Intent intent = new Intent();
                intent.putExtra("mirror", mirrored);
                intent.setClass(MakeupActivity.this, MKFacePointActivity.class);
                // The marking screen also receives the mirror flag, and its result comes back to
                // onActivityResult under 4353.
                startActivityForResult(intent, 4353);
            }
        });
        this.noFaceDialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noFaceDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            this.noFaceDialog.show();
        }
    }

    /**
     * Shows the value and pushes the fade-out back to one second after the latest change.
     */
    public void showProgress(int progress){
        progressText.setText(progress + "%");
        progressText.setVisibility(View.VISIBLE);
        progressHandler.removeCallbacks(hideProgressRunnable);
        progressHandler.postDelayed(hideProgressRunnable, 1000L);
    }

    /**
     * Replaces the first entry equal to onlineItem with a MakeupItem built from the same path, at
     * the same index, so list order and positions hold. If there is no match, the list is
     * unchanged. It is synchronized on the activity, the same lock that applyMakeup uses.
     */
    private synchronized void replaceWithDownloaded(OnlineMakeupItem onlineItem)
    {
        if ((this.makeupItems != null) && (this.makeupItems.size() > 0))
        {
            MakeupItem downloadedItem = new MakeupItem(getApplication(), onlineItem.getPath());
            int n = this.makeupItems.size();
            for (int i1 = 0; i1 < n; i1++)
            {
                MakeupItem item = this.makeupItems.get(i1);
                if (!item.equals(onlineItem))
                    continue;
                this.makeupItems.remove(i1);
                this.makeupItems.add(i1, downloadedItem);
                return;
            }
        }
    }

    private Bitmap loadBitmap(Uri uri){
        // Device tier sets the decode bound: 1024 below the low-end mark, 1200 for mid devices and
        // 1600 for high-end ones. The crop decode reuses this value.
        if (!DeviceUtil.aboveLowEnd())
            maxSize = 1024;
        else if (!DeviceUtil.isHighEnd())
            maxSize = 1200;
        Bitmap bitmap = BitmapUtil.decodeUri(uri, getApplicationContext(), maxSize, maxSize);
        if (bitmap == null)
            return null;

        // A mirrored source is flipped before trimming, so all later steps see the corrected
        // orientation.
        if(mirrored){
            bitmap = flipHorizontal(bitmap);
        }
        // Trims to multiples of 8, for example 1203 x 1600 to 1200 x 1600. If trimming runs out of
        // memory, the untrimmed bitmap is returned instead.
        if (bitmap.getWidth() % 8 != 0 || bitmap.getHeight() % 8 != 0){
            Bitmap dst = null;
            try{
                dst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 8 * 8, bitmap.getHeight() / 8 * 8);
                bitmap.recycle();
            }catch (OutOfMemoryError ex){}
            if (dst != null)
                return dst;
            else
                return bitmap;
        }
        else{
            return bitmap;
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size holding a left-right mirror of bmp. The
     * intermediate flipped copy is recycled; bmp itself is left untouched.
     */
    Bitmap flipHorizontal(Bitmap bmp) {
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        Bitmap tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmp);
        Matrix m = new Matrix();
        m.postScale(-1f, 1f);
        Bitmap dst = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
        canvas.drawBitmap(dst, new Rect(0, 0, dst.getWidth(), dst.getHeight()),
                new Rect(0, 0, w, h), null);
        dst.recycle();
        return tmp;
    }

    /**
     * Builds a dialog from the shared dialog_back layout with the given message. It uses ripple
     * button backgrounds on API 21 and later and a selector drawable on older versions. Callers
     * attach the confirm and cancel listeners.
     */
    private Dialog createDialog(int resId) {
        Dialog dialog = new Dialog(this, R.style.Theme_dialog);
        dialog.setContentView(R.layout.dialog_back);
        TextView textView = (TextView) dialog.findViewById(R.id.alter_dialog_main_text);
        textView.setText(resId);
        if (Build.VERSION.SDK_INT >= 21) {
            dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.ripple_bg);
            dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.ripple_bg);
        } else {
            dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.dialog_text_black_selector);
            dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.dialog_text_black_selector);
        }
        return dialog;
    }

    /**
     * While the compare button is held, the engine writes the original image into the working
     * bitmap; on release it writes the made-up result back. Returning true consumes the gesture so
     * the move and up events keep arriving. Other actions, such as a cancel, change nothing.
     */
    private View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    compareButton.setImageResource(R.drawable.but_original_pressed);
                    engine.getOriBmp(bitmap);
                    if(bitmap != null && !bitmap.isRecycled()){
                        displayView.setImageBitmap(bitmap);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE:{
                    compareButton.setImageResource(R.drawable.but_original_pressed);
                    engine.getOriBmp(bitmap);
                    if(bitmap != null && !bitmap.isRecycled()){
                        displayView.setImageBitmap(bitmap);
                    }
                }
                break;
                case MotionEvent.ACTION_UP:{
                    compareButton.setImageResource(R.drawable.but_original_normal);
                    engine.getDstBmp(bitmap);
                    if(bitmap != null && !bitmap.isRecycled()){
                        displayView.setImageBitmap(bitmap);
                    }
                }
                break;
                default:break;
            }
            return true;
        }
    };

    /**
     * Writes the watermarked image as JPEG at quality 80 to a time-stamped path and registers it
     * in MediaStore for savedUri. It then broadcasts a media scan. savedPath is updated before the
     * write, and an IOException is logged and rethrown to save.
     */
    private void saveBitmapToFile() throws IOException {
        Bitmap bitmap = null;
        long nTime = System.currentTimeMillis();
        savedPath = StorageUtil.getImagePath(nTime);
        CameraStorage.ensureCameraDir();
        try {
            FileOutputStream stream = new FileOutputStream(this.savedPath);
            bitmap = getWatermarkedBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                // The watermark draw may return a separate bitmap; only that copy is recycled,
                // never the working bitmap.
                if (bitmap != this.bitmap) {
                    bitmap.recycle();
                }
            }
            stream.close();
            this.savedUri = CameraStorage.insertMediaStore(savedPath, nTime, 0, 0L, null, getContentResolver());
            Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            scanFileIntent.setData(Uri.fromFile(new File(this.savedPath)));
            sendBroadcast(scanFileIntent);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A tap on the watermark toggles the picker, and a tap elsewhere on the image only closes it.
     */
    private ScaledImageView.OnViewClickListener displayClickListener = new ScaledImageView.OnViewClickListener() {
        public void onWatermarkClick(View view) {
            Log.e("wmdebug", "click watermark");
            if (watermarkList.getVisibility() == View.VISIBLE) {
                hideWatermarkList();
            } else {
                showWatermarkList();
            }

        }

        public void onImageClick(View view) {
            if (watermarkList.getVisibility() == View.VISIBLE) {
                hideWatermarkList();
            }
        }
    };
}
