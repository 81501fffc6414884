package com.cydelor.makeup.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.cydelor.base.BaseActivity;
import com.cydelor.face.FaceInfo;
import com.cydelor.makeup.R;
import com.cydelor.makeup.widget.FacePointView;

/**
 * Manual face marking for a photo in which no face was found: shows appConfig.faceMarkBitmap with
 * three points, the two eyes and the mouth, to be dragged into place. Confirm returns the face
 * they give as a FaceInfo under "mk_face_info" with RESULT_OK; cancel or back return nothing.
 */
public class MKFacePointActivity extends BaseActivity {
    private float[] points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = appConfig.faceMarkBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_mk_face_point);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Starting marks: eyes at 35% and 65% across and 40% down, mouth centred 65% down.
        points = new float[]{w * 0.35f, h * 0.4f, w * 0.65f, h * 0.4f, w * 0.5f, h * 0.65f};
        FacePointView pointView = (FacePointView) findViewById(R.id.mk_face_point_view);
        pointView.setImageBitmap(bitmap);
        pointView.setFacePoints(points);
        pointView.setOnFacePointChangeListener(new FacePointView.OnFacePointChangeListener() {
            public void onPointDown(int point) {}

            public void onPointMoved(float[] mappedPoints) {
                points = mappedPoints;
            }

            public void onPointUp(int point) {}

            public void onPointDragged(float x, float y) {}
        });
        findViewById(R.id.mk_face_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.mk_face_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("mk_face_info", faceInfo()));
                finish();
            }
        });
        // The guide shows on the first visit only.
        final View guide = findViewById(R.id.mk_face_guide);
        if (appConfig.shouldShowFacePointGuide()) {
            appConfig.saveBoolean("face_point_guide", false);
            guide.setVisibility(View.VISIBLE);
            guide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    guide.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The face from the marks, sized by the eye distance d: eye boxes d/2 x d/4, the mouth box
     * d x d/2; the face box is 2.8 d wide, centred between the eyes, with the eyes 40% and the
     * mouth 78% of its height down.
     */
    private FaceInfo faceInfo() {
        int left = points[0] <= points[2] ? 0 : 2;
        float ex1 = points[left], ey1 = points[left + 1], ex2 = points[2 - left], ey2 = points[3 - left];
        float mx = points[4], my = points[5];
        float d = Math.max(ex2 - ex1, 10);
        float cx = (ex1 + ex2) / 2, eyeY = (ey1 + ey2) / 2;
        float faceH = Math.max(my - eyeY, d / 2) / 0.38f;
        FaceInfo info = new FaceInfo();
        info.eye1.set((int) (ex1 - d / 4), (int) (ey1 - d / 8), (int) (ex1 + d / 4), (int) (ey1 + d / 8));
        info.eye2.set((int) (ex2 - d / 4), (int) (ey2 - d / 8), (int) (ex2 + d / 4), (int) (ey2 + d / 8));
        info.mouth.set((int) (mx - d / 2), (int) (my - d / 4), (int) (mx + d / 2), (int) (my + d / 4));
        info.face.set((int) (cx - 1.4f * d), (int) (eyeY - 0.4f * faceH), (int) (cx + 1.4f * d), (int) (eyeY + 0.6f * faceH));
        return info;
    }
}
