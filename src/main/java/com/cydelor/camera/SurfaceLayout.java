/*
 * Hosts the camera preview SurfaceView and sizes it to the screen. Callers register surface
 * callbacks and set the preview size and rotation. applyLayout then turns the screen size from
 * AppConfig into a preview rectangle, writes it into the surface view's layout params and requests
 * a layout, and onLayout places the surface at that rectangle. Portrait-shaped results are also
 * reported to the SizeChangedListener.
 */
package com.cydelor.camera;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.cydelor.AppConfig;
import com.cydelor.common.util.DensityUtil;

public class SurfaceLayout extends RelativeLayout {
    private AppConfig config = AppConfig.getInstance();
    private SurfaceView surfaceView = null;
    private Context context = null;
    private RectF previewRect = null;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int rotation = 0;
    private boolean fullHeight = false;
    private SizeChangedListener sizeChangedListener;

    public SurfaceLayout(Context context) {
        super(context);
        this.context = context;
        initSurfaceView();
    }

    public SurfaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSurfaceView();
    }

    private void initSurfaceView() {
        // The surface starts at 1×1 until applyLayout computes a real size.
        previewRect = new RectF(0, 0, 1, 1);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, (int) previewRect.width(), (int) previewRect.height());
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void addSurfaceCallback(SurfaceHolder.Callback cb) {
        surfaceView.getHolder().addCallback(cb);
    }

    public void setPreViewSize(int vw, int vh) {
        previewWidth = vw;
        previewHeight = vh;
    }

    /**
     * The new rotation takes effect at once, reusing the last fullHeight flag.
     */
    public void setRotation(int degrees) {
        rotation = degrees;
        applyLayout(fullHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the surface view is positioned here, at previewRect.
        surfaceView.layout((int) previewRect.left, (int) previewRect.top, (int) previewRect.right,
                (int) previewRect.bottom);
    }

    /**
     * Returns false and leaves the layout unchanged when the preview or screen size is still 0.
     * Example: a 1920×1080 preview at 90° becomes w=1080 and h=1920.
     */
    protected boolean applyLayout(boolean fullHeight) {
        this.fullHeight = fullHeight;
        int vw = previewWidth, vh = previewHeight;
        if (vw == 0 || vh == 0) {
            return false;
        }
        int bw = config.screenWidth;
        int bh = config.screenHeight;
        if (bw == 0 || bh == 0) {
            return false;
        }
        int w = 0, h = 0;
        // width and height of the preview are swapped unless the rotation is 0 or 180 degrees
        if (rotation % 180 == 0) {
            w = vw;
            h = vh;
        } else {
            h = vw;
            w = vh;
        }
        previewRect = new RectF(0, 0, w, h);
        // A landscape-shaped result keeps the raw preview size at the origin and does not notify
        // the listener.
        if (w <= h) {
            if (fullHeight) {
                // Uses a 3:4 width centered on the screen. Example: bh=1920 gives bWidth=1440, and
                // on a 1080-wide screen the rect spans -180 to 1260.
                int bWidth = bh * 3 / 4;
                previewRect.set((bw - bWidth) / 2, 0, (bw + bWidth) / 2, bh);
            } else {
                int buttomMargin = DensityUtil.dpToPx(context, 111);
                int topMargin = DensityUtil.dpToPx(context, 46);
                int bottom = bh - buttomMargin;
                // The preview is scaled to the screen width and ends above the bottom bar. If it
                // would reach past the top margin, it is pinned to the top instead.
                int top = bottom - (bw * h / w);
                if (top < topMargin) {
                    previewRect.set(0, 0, bw, bottom - top);
                } else {
                    previewRect.set(0, top, bw, bottom);
                }
                if (w == h) {
                    // A square preview is moved up by one sixth of the screen width.
                    previewRect.offset(0, -bw / 6);
                }
            }
            if (sizeChangedListener != null) {
                sizeChangedListener.onSizeChanged(previewRect);
            }
        }
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        lp.width = (int) previewRect.width();
        lp.height = (int) previewRect.height();
        requestLayout();
        return true;
    }

    public void setSizeChangedListener(SizeChangedListener l) {
        sizeChangedListener = l;
    }

    public interface SizeChangedListener {
        void onSizeChanged(RectF area);
    }
}
