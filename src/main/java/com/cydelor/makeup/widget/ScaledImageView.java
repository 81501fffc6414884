package com.cydelor.makeup.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydelor.watermark.Watermark;

/**
 * Shows the photo fitted into the view with the chosen watermark over its bottom right corner, and
 * tells a tap on the watermark from a tap elsewhere. drawWatermark puts the same watermark, at the
 * same place and relative size, onto the picture that is saved.
 */
public class ScaledImageView extends ImageView {

    public interface OnViewClickListener {
        void onWatermarkClick(View view);

        void onImageClick(View view);
    }

    private Watermark watermark;
    private OnViewClickListener listener;

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setWaterMark(Watermark watermark, int index) {
        this.watermark = watermark;
        invalidate();
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * The watermark's box on a w x h picture: a quarter of its width, its own aspect, a margin of
     * 1/32 of the width from the bottom right.
     */
    private static RectF watermarkRect(Drawable mark, int w, int h) {
        float markW = w / 4f;
        float markH = markW * mark.getIntrinsicHeight() / mark.getIntrinsicWidth();
        float margin = w / 32f;
        return new RectF(w - margin - markW, h - margin - markH, w - margin, h - margin);
    }

    /** The watermark's box in view coordinates, or null when none is shown. */
    private RectF shownWatermarkRect(Drawable mark) {
        Drawable photo = getDrawable();
        if (mark == null || photo == null) {
            return null;
        }
        RectF rect = watermarkRect(mark, photo.getIntrinsicWidth(), photo.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    private Drawable watermarkDrawable() {
        return watermark == null ? null : getResources().getDrawable(watermark.resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable mark = watermarkDrawable();
        RectF rect = shownWatermarkRect(mark);
        if (rect != null) {
            mark.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            mark.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            RectF rect = shownWatermarkRect(watermarkDrawable());
            if (rect != null && rect.contains(event.getX(), event.getY())) {
                listener.onWatermarkClick(this);
            } else {
                listener.onImageClick(this);
            }
        }
        return true;
    }

    /**
     * Returns a copy of bitmap with the watermark drawn on it, or bitmap itself when no watermark
     * is chosen.
     */
    public Bitmap drawWatermark(Bitmap bitmap) {
        Drawable mark = watermarkDrawable();
        if (mark == null || bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        RectF rect = watermarkRect(mark, result.getWidth(), result.getHeight());
        mark.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        mark.draw(new Canvas(result));
        return result;
    }
}
