/*
 * Overlay view that draws a nine-patch frame stretched over each face rectangle it is given,
 * redrawing whenever a new set arrives.
 */
package com.cydelor.Detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.cydelor.makeup.R;

public class TrackDetectView extends View {

    private Handler handler = null;
    private Rect[] faces = null;
    private Bitmap faceRectBitmap = null;
    private NinePatch faceRectPatch = null;
    public TrackDetectView(Context context) {
        super(context);
        loadFaceRectBitmap();
    }

    public void setHandler(Handler h) {
        handler = h;
    }
    private void loadFaceRectBitmap() {
        faceRectBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_face_rect_normal);
        faceRectPatch = new NinePatch(faceRectBitmap, faceRectBitmap.getNinePatchChunk(), "");
    }
    /**
     * Replaces the frame image for later draws; it does not invalidate, so it shows on the next
     * redraw.
     */
    public void setFaceRectResource(int id) {
        faceRectBitmap = BitmapFactory.decodeResource(getResources(), id);
        faceRectPatch = new NinePatch(faceRectBitmap, faceRectBitmap.getNinePatchChunk(), "");
    }
    /**
     * postInvalidate lets detection code hand over rectangles from a non-UI thread; null clears
     * the frames on the next draw.
     */
    public void setFaces(Rect[] faces) {
        this.faces = faces;
        postInvalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(faces!=null)
        {
            for(int i=0;i!=faces.length;++i){
                // Rectangles are used as given, in this view's coordinates; an empty array draws
                // nothing.
                faceRectPatch.draw(canvas, faces[i]);
            }
        }
    }
}
