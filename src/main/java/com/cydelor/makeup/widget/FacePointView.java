/*
 * matrix maps picture pixels to view pixels and inverse maps them back. updateMatrix rebuilds both
 * whenever the bitmap, the view size or the zoom changes; drawing and hit testing use matrix,
 * while dragging uses inverse. One gesture runs through dragged and moved: DOWN picks the point,
 * MOVE writes into points, UP or CANCEL reports and clears. points is a private copy, and
 * listeners receive copies of it.
 */
package com.cydelor.makeup.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.common.util.DensityUtil;

/**
 * Shows a picture fitted into the view with face points over it; points are x,y pairs in picture
 * pixels. A touch near a point picks it up (onPointDown), dragging moves it (onPointDragged with
 * the touch in view coordinates), and releasing a moved point hands all points on
 * (onPointMoved), then onPointUp. focusOn zooms in on a picture spot, reset zooms back out.
 */
public class FacePointView extends View {

    public interface OnFacePointChangeListener {
        void onPointDown(int point);

        void onPointMoved(float[] mappedPoints);

        void onPointUp(int point);

        void onPointDragged(float x, float y);
    }

    /**
     * Scale applied by focusOn on top of the fitted scale.
     */
    private static final float ZOOM = 2f;

    private Bitmap bitmap;
    private float[] points = new float[0];
    /**
     * Index of the picked point, drawn yellow; -1 when no gesture holds a point.
     */
    private int dragged = -1;
    /**
     * Set by the first MOVE of a gesture, so a tap without dragging reports no onPointMoved.
     */
    private boolean moved = false;
    private float zoom = 1f;
    /**
     * Focus spot in picture pixels; used only while zoom is above 1.
     */
    private float focusX, focusY;
    private Matrix matrix = new Matrix();
    private Matrix inverse = new Matrix();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius, 5 dp; hits count within four times this distance.
     */
    private float radius;
    private OnFacePointChangeListener listener;

    public FacePointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = DensityUtil.dpToPx(context, 5);
    }

    public void setOnFacePointChangeListener(OnFacePointChangeListener listener) {
        this.listener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateMatrix();
    }

    public void setFacePoints(float[] points) {
        // Copied, so drags never write into the caller's array. Each x,y pair is one point, and a
        // trailing odd value is never drawn.
        this.points = points.clone();
        invalidate();
    }

    public void focusOn(float x, float y) {
        // Picture coordinates; the spot is shown at the view centre at twice the fitted scale.
        zoom = ZOOM;
        focusX = x;
        focusY = y;
        updateMatrix();
    }

    public void reset() {
        zoom = 1f;
        // Also drops the picked point, so further MOVE events of the current gesture are ignored.
        dragged = -1;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /** Fits the picture into the view; zoomed, it is scaled about the focus and the focus centred. */
    private void updateMatrix() {
        // Before layout the width is 0; nothing is computed then, and onSizeChanged rebuilds the
        // matrix later.
        if (bitmap != null && getWidth() > 0) {
            // CENTER keeps the aspect ratio: a 1000 by 500 picture in a 500 by 500 view scales by
            // 0.5 and sits 125 px down.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            if (zoom > 1f) {
                float[] focus = {focusX, focusY};
                // The focus is first taken to view coordinates, scaled about there, then moved to
                // the centre: focus at (100,200) in a 500 by 500 view stays at (100,200) after
                // scaling, then shifts by (150,50) to (250,250).
                matrix.mapPoints(focus);
                matrix.postScale(zoom, zoom, focus[0], focus[1]);
                matrix.postTranslate(getWidth() / 2f - focus[0], getHeight() / 2f - focus[1]);
            }
            matrix.invert(inverse);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        // Mapped on a copy so the stored picture coordinates are kept.
        float[] shown = points.clone();
        matrix.mapPoints(shown);
        for (int i = 0; i < shown.length / 2; i++) {
            paint.setColor(i == dragged ? Color.YELLOW : Color.WHITE);
            canvas.drawCircle(shown[2 * i], shown[2 * i + 1], radius, paint);
        }
    }

    /** The point nearest to the view spot (x, y) within four radii, or -1. */
    private int pointAt(float x, float y) {
        float[] shown = points.clone();
        matrix.mapPoints(shown);
        int nearest = -1;
        // Compared as squared distances: radius 10 px allows 40 px, so 1600. With <= the later of
        // two equally near points wins.
        float best = 4 * radius * 4 * radius;
        for (int i = 0; i < shown.length / 2; i++) {
            float dx = shown[2 * i] - x, dy = shown[2 * i + 1] - y;
            if (dx * dx + dy * dy <= best) {
                best = dx * dx + dy * dy;
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for DOWN with no point picked means the view gets no further
                // events of that gesture.
                dragged = bitmap == null ? -1 : pointAt(event.getX(), event.getY());
                moved = false;
                if (dragged < 0) {
                    return false;
                }
                if (listener != null) {
                    listener.onPointDown(dragged);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged > -1) {
                    // Kept on the picture.
                    float[] p = {event.getX(), event.getY()};
                    // View to picture, then clamped: with an 800 px wide picture, x stays within 0
                    // to 799.
                    inverse.mapPoints(p);
                    points[2 * dragged] = Math.max(0, Math.min(p[0], bitmap.getWidth() - 1));
                    points[2 * dragged + 1] = Math.max(0, Math.min(p[1], bitmap.getHeight() - 1));
                    moved = true;
                    if (listener != null) {
                        // Passes the raw touch in view coordinates, not the stored picture point.
                        listener.onPointDragged(event.getX(), event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onPointMoved gets a copy of all points and comes before onPointUp; without a
                // listener the gesture just ends.
                if (dragged > -1 && listener != null) {
                    if (moved) {
                        listener.onPointMoved(points.clone());
                    }
                    listener.onPointUp(dragged);
                }
                dragged = -1;
                break;
        }
        // Redraws after every event so moved dots and the yellow highlight update.
        invalidate();
        return true;
    }
}
