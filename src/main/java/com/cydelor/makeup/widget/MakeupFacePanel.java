/*
 * Lets the user drag facial keypoints and toggle makeup categories, keeping the engine and the
 * point view in sync. loadFacePoints copies the engine's 77-point outline into a working copy and
 * a saved copy, then sends a subset of points to FacePointView as interleaved x,y floats; it must
 * run before any drag, undo, confirm or cancel, because those read both outlines and
 * facePointIndexes. Each drag updates the working outline, calls engine.adjustPoint, notifies the
 * listener and pushes a history snapshot, and the return button steps back through those
 * snapshots. Confirm copies the working outline into the saved one; cancel copies it back and
 * restores the makeup ids that loadMakeUpSource captured. Both then clear history and leave adjust
 * mode.
 */
package com.cydelor.makeup.widget;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydelor.AppConfig;
import com.cydelor.engine.HistoryDataSource;
import com.cydelor.engine.MakeUpEngine;
import com.cydelor.engine.MakeUpSource;
import com.cydelor.makeup.MakeupActivity;
import com.cydelor.makeup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener only for the cancel and confirm buttons; every other control gets its
 * own anonymous listener.
 */
public class MakeupFacePanel implements View.OnClickListener {

    /**
     * 可调整的面部关键点
     */
    private static final int[] faceIndexes = new int[]{
            16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            30, 32, 34, 36, 40, 42, 44, 46,
            59, 62, 65, 67,
            70, 74,
    };

    /**
     * 需要聚焦的关键点
     */
    private static final int[] focusIndexes = new int[]{
            30, 40, 59, 65,
    };

    /**
     * Position in facePointIndexes, not an outline index; -1 until the first onPointDown, which
     * assigns it.
     */
    public int selectedPoint = -1;

    public FacePointView facePointView = null;
    public MakeupActivity activity;
    private MakeUpEngine engine;
    private OnAdjustListener listener;

    /**
     * Working outline edited by drags and undo; entries stay null until loadFacePoints creates
     * them.
     */
    private Point[] currentOutline = new Point[77];
    /**
     * Positions as of the last load or confirm; cancelEdit copies these values back into
     * currentOutline.
     */
    private Point[] savedOutline = new Point[77];

    public ImageView sureBtn;
    private ImageView returnBtn;
    public ImageView cancelBtn;
    /**
     * Snapshot of the source's makeUpIdMap taken in loadMakeUpSource; cancelEdit writes it back
     * and confirmEdit replaces it with an empty map.
     */
    private Map<String,Integer> pendingMakeUpIds;

    /**
     * Maps a point's position in the view to an outline index, e.g. position 0 is index 16 and
     * position 12 is index 30; set by applyFacePoints.
     */
    private int[] facePointIndexes = null;
    public boolean pointsChanged = false;
    public boolean makeUpBtnClicked = false;
    /**
     * Each entry is one comma-separated string, matched whole against tag lists and used as the
     * history status key; entry i pairs with MakeUpBtnIds[i] and TipMakeUpBtnIds[i].
     */
    private String[] mMapKeys = {"2,7,8,107,108","9,10","101","5",
              "3,28,103,78,104,105","75,106,109,110,111"};//从左到右顺序排列，眼,眉，腮红，唇，五官，脸饰

    private int[] MakeUpBtnIds = {R.id.makeup_button_eye,R.id.makeup_button_eyebrow,R.id.makeup_button_blush,
            R.id.makeup_button_mouth,R.id.makeup_button_face_chartlet,R.id.makeup_button_total_chartlet};
    private int[] TipMakeUpBtnIds = {R.id.tip_makeup_button_eye,R.id.tip_makeup_button_eyebrow,R.id.tip_makeup_button_blush,
            R.id.tip_makeup_button_mouth,R.id.tip_makeup_button_face_chartlet,R.id.tip_makeup_button_total_chartlet};
    /**
     * Set by a drag or a makeup toggle; cancelEdit restores the outline and ids only when it is
     * true, and resetEditor clears it.
     */
    private boolean isModify = false;
    private MakeUpItemBtn[] tipMakeUpBtns = new MakeUpItemBtn[mMapKeys.length];
    private MakeUpItemBtn[]  makeUpBtns = new MakeUpItemBtn[mMapKeys.length];
    private HorizontalScrollView buttonScrollView;
    /**
     * Computed in loadMakeUpSource; while true, updateButtonStatus also updates the tip buttons
     * and showGuideView displays the guide.
     */
    private boolean showGuide = false;
    private RelativeLayout titleTipsLayout = null;
    public View helpView = null;
    public View guideView = null;
    public RelativeLayout guideHelpContent = null;

    public Animation pushInAnim = null;
    public Animation pushOutAnim = null;

    public MakeupFacePanel(MakeupActivity makeupActivity, MakeUpEngine makeUpEngine, OnAdjustListener callback) {
        activity = makeupActivity;
        engine = makeUpEngine;
        listener = callback;

        initViews();
    }

    private void initViews() {
        cancelBtn = activity.findViewById(R.id.iv_cancel_btn);
        cancelBtn.setOnClickListener(this);
        sureBtn = activity.findViewById(R.id.iv_sure_btn);
        sureBtn.setOnClickListener(this);

        // These backgrounds are applied only on API 21 and later; older devices keep the layout's
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelBtn.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
            sureBtn.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
        }
        helpView = activity.findViewById(R.id.tip_help_view);
        guideHelpContent =activity.findViewById(R.id.guide_help_content_rl);
        guideView = activity.findViewById(R.id.tip_guide_view);
        titleTipsLayout = activity.findViewById(R.id.title_tips_rl);
        facePointView = activity.findViewById(R.id.face_point_view);
        facePointView.setOnFacePointChangeListener(new FacePointView.OnFacePointChangeListener() {

            @Override
            public void onPointDown(int point) {
                // Stores the point's position in the view, not an outline index; the first touch
                // also hides the title tips.
                selectedPoint = point;
                titleTipsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPointMoved(float[] mappedPoints) {
                // Until a point has been touched, moves are ignored.
                if (selectedPoint > -1) {
                    isModify = true;
                    pointsChanged = true;
                    // The view sends every point's coordinates, and only the selected pair is
                    // read: with selectedPoint 2, x and y come from mappedPoints[4] and [5] and go
                    // to outline index 18. The int cast truncates the fraction.
                    currentOutline[facePointIndexes[selectedPoint]].x = (int) mappedPoints[selectedPoint * 2];
                    currentOutline[facePointIndexes[selectedPoint]].y = (int) mappedPoints[selectedPoint * 2 + 1];

                    // The engine always receives the whole 77-point outline, not just the moved
                    // point.
                    engine.adjustPoint(currentOutline);
                    if (listener != null) {
                        listener.onAdjust();
                        // A snapshot is stored for every drag, so undo steps back one drag.
                        saveHistory();
                    }
                }
            }

            @Override
            public void onPointUp(int point) {
                Log.e("FacePanel", "Up:" + point);
                // Release overwrites the selection with the point the view reports.
                selectedPoint = point;
            }

            @Override
            public void onPointDragged(float x, float y) {
            }
        });

        initMakeUpButtons();
        initReturnButton();
        setupHelpView();
        // Giving the overlay a click listener makes it clickable, so taps on it are consumed
        // instead of reaching the views behind it.
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The help overlay opens on start while the stored flag is true; both dismiss paths in
        // setupHelpView set it to false.
        if(AppConfig.getInstance().getBoolean("key_makeup_help_view")){
            helpView.setVisibility(View.VISIBLE);
        }



    }

    public void  setupHelpView(){
        // The overlay slides in on open, but it is hidden only in pushOut's onAnimationEnd, so it
        // stays visible while it slides out.
        pushInAnim = AnimationUtils.loadAnimation(activity, R.anim.push_in);
        pushOutAnim = AnimationUtils.loadAnimation(activity, R.anim.push_out);

        pushOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                helpView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        activity.findViewById(R.id.title_help_icon_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideHelpContent.startAnimation(pushInAnim);
                helpView.setVisibility(View.VISIBLE);
            }
        });

        helpView.findViewById(R.id.help_bg_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisting false keeps the overlay from opening automatically the next time
                // initViews runs.
                AppConfig.getInstance().saveBoolean("key_makeup_help_view",false);
                guideHelpContent.startAnimation(pushOutAnim);
            }
        });

        helpView.findViewById(R.id.guide_help_content_rl).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

            }
        });
        helpView.findViewById(R.id.tip_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().saveBoolean("key_makeup_help_view", false);
                guideHelpContent.startAnimation(pushOutAnim);
            }
        });
    }

    private void initMakeUpButtons(){
        buttonScrollView = activity.findViewById(R.id.makeup_btn_scroll_view);
        for(int i = 0; i < makeUpBtns.length; i++){
            tipMakeUpBtns[i] = activity.findViewById(TipMakeUpBtnIds[i]);
            makeUpBtns[i] = activity.findViewById(MakeUpBtnIds[i]);
            // Each main button and its matching tip button share the same key, so
            // updateButtonStatus can find both by index j.
            makeUpBtns[i].setKey(mMapKeys[i]);
            tipMakeUpBtns[i].setKey(mMapKeys[i]);
            final int index = i;
            makeUpBtns[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeUpBtnClicked  = true;
                    isModify = true;
                    // Toggle rule: any status other than OPEN becomes OPEN, and OPEN becomes
                    // CLOSE; clicking also turns off the guide flag for later sessions.
                    int newStatus = HistoryDataSource.MAKEUP_STATUS_CLOSE;
                    AppConfig.getInstance().saveBoolean("key_makeup_guide_view",false);

                    int status = engine.mHistorySource.getMakeUpCurrentStatus(engine.mResourceId, mMapKeys[index]);
                    if(status != HistoryDataSource.MAKEUP_STATUS_OPEN){
                        newStatus = HistoryDataSource.MAKEUP_STATUS_OPEN;
                    }
                    engine.mHistorySource.setMakeUpMapStatus(engine.mResourceId, mMapKeys[index], newStatus);
                    Log.e("FacePanel","status:"+newStatus+" id:"+engine.mResourceId+" key:"+mMapKeys[index]);
                    // The button's look follows the new history status: selected when open, normal
                    // otherwise.
                    makeUpBtns[index].setItemStatus(newStatus==HistoryDataSource.MAKEUP_STATUS_OPEN? MakeUpItemBtn.STATUS_SELECTED:MakeUpItemBtn.STATUS_NORMAL);
                    if(listener != null){
                        listener.onAdjust();
                    }

                }
            });
        }
    }
    public void initReturnButton() {

        returnBtn = (ImageView) activity.findViewById(R.id.returen_btn_image);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the newest snapshot, then restores the one now at the tail. After a load
                // and two drags the list is [base, A, B]; one press drops B and restores A.
                HistoryDataSource.HistorySource historyTail = engine.mHistorySource.mHistoryList.getLast();
                if(historyTail != null){
                    engine.mHistorySource.mHistoryList.removeLast();
                }

                Point[] tem = engine.mHistorySource.mHistoryList.getLast().outlines;
                // The values are copied into the existing Point objects, so the array references
                // held elsewhere stay valid.
                for (int i = 0; i < tem.length; i++) {
                    currentOutline[i].x = tem[i].x;
                    currentOutline[i].y = tem[i].y;
                }
                engine.adjustPoint(currentOutline);
                if (listener != null) {
                    listener.onAdjust();
                    // The view is refreshed only when a listener is set, the same condition that
                    // gates saveHistory.
                    applyFacePoints(currentOutline);
                }

                // A single remaining snapshot is the baseline from loadMakeUpSource, so there is
                // nothing left to undo.
                if (engine.mHistorySource.mHistoryList.size() == 1) { //只剩下一张时，按钮不可点击
                    returnBtn.setEnabled(false);
                    returnBtn.setImageResource(R.drawable.makeup_btn_return_disable);
                }

            }
        });
    }

    private void saveHistory(){

        // New Point objects are made so that later drags, which mutate currentOutline in place,
        // cannot change stored snapshots.
        Point[] preTem = new Point[currentOutline.length];
        for(int j = 0; j < preTem.length; j++){
            preTem[j] = new Point(currentOutline[j].x, currentOutline[j].y);
        }

        engine.mHistorySource.addHistory(preTem);
        int size = engine.mHistorySource.mHistoryList.size();
        // The size is read after the add, so the list is capped at 11 snapshots: a 12th add drops
        // the oldest. The button is enabled whenever more than one existed after the add.
        if (size > 11) {
            engine.mHistorySource.mHistoryList.removeFirst();
        }
        returnBtn.setImageResource(size > 1 ? R.drawable.makeup_btn_return_selector : R.drawable.makeup_btn_return_disable);
        returnBtn.setEnabled(size > 1 ? true : false);
    }

    public void loadFacePoints() {
        // If the engine returns null, nothing happens and both outlines keep their previous
        // contents; otherwise at least 77 points are read.
        Point[] points = engine.getOutline();
        if (points != null) {
            for (int i = 0; i < 77; i++) {
                currentOutline[i] = new Point(points[i].x, points[i].y);
                savedOutline[i] = new Point(points[i].x, points[i].y);
            }

            if (currentOutline != null && currentOutline.length > 0) {
                applyFacePoints(currentOutline);
            }
        }
    }

    private List<String> findMissingKeys(List<String> tagList){
        // Returns each mMapKeys entry with no exact string match in tagList. For the tags ["9,10",
        // "5"], four keys come back. A null or empty tagList yields an empty list.
        List<String> missingKeys = new ArrayList<>();
        if(tagList != null && tagList.size() > 0){
            for(int i = 0; i < mMapKeys.length; i++){
                boolean isFind = false;
                for(int j = 0; j < tagList.size(); j++){
                    if(mMapKeys[i].equals(tagList.get(j))){
                        isFind = true;
                        break;
                    }
                }
                if(isFind == false){
                    missingKeys.add(mMapKeys[i]);
                }
            }
        }

       return missingKeys;
    }
    private void updateButtonStatus(List<String> tagList,boolean isAble) {

        // Tags with no matching button are skipped. With isAble, a button is selected if its
        // history status is OPEN and normal otherwise; without it, the button is disabled.
        if(tagList != null && tagList.size() > 0){
            for(int i = 0; i < tagList.size(); i++){
                for (int j = 0; j < makeUpBtns.length; j++) {
                    if (tagList.get(i).equals(makeUpBtns[j].getKey())) {
                        int status = 0;
                        if (isAble) {
                           status = engine.mHistorySource.getMakeUpCurrentStatus(engine.mResourceId, tagList.get(i));
                           status =status == HistoryDataSource.MAKEUP_STATUS_OPEN? MakeUpItemBtn.STATUS_SELECTED: MakeUpItemBtn.STATUS_NORMAL;
                        } else {
                            status = MakeUpItemBtn.STATUS_DISABLED;
                        }
                        makeUpBtns[j].setItemStatus(status);
                        makeUpBtns[j].setEnabled(isAble);
                        if(showGuide) {
                            tipMakeUpBtns[j].setItemStatus(status);
                        }
                        // Keys are unique across buttons, so the search stops at the first match.
                        break;
                    }
                }
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            facePointView.setImageBitmap(bitmap);
        }
    }

    /**
     * 根据index应用面部关键点
     */
    private void applyFacePoints(Point[] points) {
        // facePointIndexes is rebuilt from faceIndexes on every call.
        initFaceIndexes();
        int length = facePointIndexes.length;
        // The 26 chosen points become 52 floats laid out x0,y0,x1,y1,…, the order onPointMoved
        // reads back.
        float[] mappedPoints = new float[length * 2];
        for (int i = 0; i < length; ++i) {
            Point p = points[facePointIndexes[i]];
            mappedPoints[2 * i] = p.x;
            mappedPoints[2 * i + 1] = p.y;
        }

        facePointView.setFacePoints(mappedPoints);
    }


    private void initFaceIndexes() {
        facePointIndexes = new int[faceIndexes.length];
        for (int i = 0; i < faceIndexes.length; ++i) {
            if (i < faceIndexes.length) {
                facePointIndexes[i] = faceIndexes[i];
            }
        }
    }

    /**
     * 聚焦到指定关键点的中心
     */
    private void focusOnPoints(int[] indexes) {
        // Moves the view's focus to the centroid: with x values 100, 200, 150 and 150 from the
        // four focusIndexes points, avgX is 150.
        float avgX = 0f, avgY = 0f;

        for (int i : indexes) {
            Point p = currentOutline[i];
            avgX += p.x;
            avgY += p.y;
        }
        avgX = avgX / indexes.length;
        avgY = avgY / indexes.length;
        facePointView.focusOn(avgX, avgY);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel and sure ids are handled; other views are ignored.
        switch (v.getId()) {
            case R.id.iv_cancel_btn: {
                cancelEdit();
                break;
            }
            case R.id.iv_sure_btn: {
                confirmEdit();
                break;
            }
        }
    }

    private void confirmEdit() {
        // Confirms by copying values into the existing saved Points, so the next cancel returns to
        // this state.
        for (int i = 0; i < currentOutline.length; i++) {
            savedOutline[i].x = currentOutline[i].x;
            savedOutline[i].y = currentOutline[i].y;
        }
        // The ids map is emptied, so a cancel before the next loadMakeUpSource writes no makeup
        // ids back.
        pendingMakeUpIds = Collections.emptyMap();
        resetEditor();
    }

    public void cancelEdit() {
        //返回上次保存的关键点位置
        if (isModify) {
            for (int i = 0; i < currentOutline.length; i++) {
                currentOutline[i].x = savedOutline[i].x;
                currentOutline[i].y = savedOutline[i].y;
            }

            applyFacePoints(currentOutline);

            // Each captured key/value pair is put back into the current resource's makeUpIdMap
            // before the engine and listener are updated.
            for(String temKey : pendingMakeUpIds.keySet()){
                engine.mHistorySource.mSourceMap.get(engine.mResourceId).makeUpIdMap.put(temKey,pendingMakeUpIds.get(temKey));
            }

            engine.adjustPoint(currentOutline);
            if (listener != null) {
                listener.onAdjust();
            }
        }
        resetEditor();
    }

    private void resetEditor() {
        facePointView.reset();
        // History is cleared on both confirm and cancel; the next loadMakeUpSource seeds a fresh
        // baseline.
        engine.mHistorySource.clearHistoryList();
        activity.exitAdjustMode();
        isModify = false;
    }

    public void loadMakeUpSource(){
        // Does nothing when the engine has no source for the current resource id.
        MakeUpSource makeUpSource = engine.mHistorySource.mSourceMap.get(engine.mResourceId);
        if(makeUpSource != null){
            pendingMakeUpIds = new HashMap<>();
            for(String temKey : makeUpSource.makeUpIdMap.keySet()){
               pendingMakeUpIds.put(temKey, makeUpSource.makeUpIdMap.get(temKey));
               Log.e("FacePanel","key before:"+temKey+" value:"+makeUpSource.makeUpIdMap.get(temKey));
            }

            // Seeds history with the current outline as the undo baseline, so currentOutline must
            // already be loaded. After a cleared history, the size is 1 and the return button
            // starts disabled.
            saveHistory();

            // The guide is shown only when the help flag is false and the guide flag is true, so
            // the help overlay takes precedence.
            showGuide = !AppConfig.getInstance().getBoolean("key_makeup_help_view") &&
                      AppConfig.getInstance().getBoolean("key_makeup_guide_view");

            List<String> tagList = makeUpSource.makeUpIdTagList;
            // Buttons whose keys the source tags are enabled; mMapKeys entries it lacks are then
            // disabled.
            updateButtonStatus(tagList,true);
            titleTipsLayout.setVisibility(View.VISIBLE);
            List<String> missingKeys = findMissingKeys(tagList);
            if(missingKeys != null && missingKeys.size() > 0){
                updateButtonStatus(missingKeys,false);
            }

            showGuideView();
        }
    }

    private void showGuideView(){
        if(showGuide){
            guideView.setVisibility(View.VISIBLE);
            // Clearing the flag here shows the guide once; later loads read false.
            AppConfig.getInstance().saveBoolean("key_makeup_guide_view",false);
            guideView.setFocusableInTouchMode(true);
            guideView.findViewById(R.id.help_makeup_btn_scroll_view).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    guideView.setVisibility(View.GONE);
                    // Returning false lets the scroll view still receive the touch, so the first
                    // swipe both hides the guide and scrolls.
                    return false;
                }
            });
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * 聚焦到mouthIndexes中的关键点
     */
    public void focusOnKeyPoints() {
        // Centres the view on the mean of the four points in focusIndexes.
        focusOnPoints(focusIndexes);
    }

    /**
     * 释放动画
     */
    public void release() {
     // Only drops this panel's references to the two animations.
     if(pushInAnim != null){
         pushInAnim = null;
     }
     if(pushOutAnim != null){
         pushOutAnim = null;
     }

    }

    /**
     * Called after a drag, makeup toggle, undo or modified cancel, once the engine state has
     * changed.
     */
    public interface OnAdjustListener {
        void onAdjust();
    }
}
