package com.cydelor.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone's camera hardware (a device): a Robolectric shadow of
 * android.hardware.Camera. Unless a test registers cameras with ShadowCamera.addCameraInfo, it
 * reports a back camera (id 0, autofocus, flash) and a front camera (id 1, fixed focus, no flash).
 * autoFocus succeeds, and takePicture delivers a real JPEG of the scene at the picture size set,
 * turned by the rotation set: the scene is the image file named by the system property
 * "camera.scene", else a plain drawn face. While previewing, previewFrame gives what the preview
 * shows (the front camera's mirrored), which the start draws where the preview surface is.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    public static final String SCENE_PROPERTY = "camera.scene";

    @RealObject
    private Camera camera;

    private static ShadowCameraDevice previewing = null;
    private boolean front;

    @Resetter
    public static void reset() {
        clearCameraInfo();
        previewing = null;
    }

    /* the preview picture at the given size, or null while no camera previews */
    public static Bitmap previewFrame(int w, int h) {
        if (previewing == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        if (previewing.front) {
            canvas.scale(-1, 1, w / 2f, 0);
        }
        drawScene(canvas, w, h);
        return frame;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    /**
     * With no camera registered this reports a fixed two; the real Camera.getNumberOfCameras
     * returns the device's actual count.
     */
    @Implementation
    protected static int getNumberOfCameras() {
        int registered = ShadowCamera.getNumberOfCameras();
        return registered > 0 ? registered : 2;
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        if (ShadowCamera.getNumberOfCameras() > 0) {
            ShadowCamera.getCameraInfo(id, info);
        } else {
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Orientations are fixed at 90 for id 0 and 270 otherwise, unlike a real device, which
            // reports each sensor's mounting.
            info.orientation = id == 0 ? 90 : 270;
        }
    }

    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        boolean back = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        ((ShadowCameraDevice) Shadow.extract(camera)).front = !back;
        Camera.Parameters params = camera.getParameters();
        // The size and mode lists are fixed strings, the same on every open, rather than what the
        // hardware supports.
        params.set("preview-size-values", "1280x960,1280x720,960x720,640x480,320x240");
        params.set("picture-size-values", "2048x1536,1920x1080,1600x1200,1280x960,640x480");
        params.set("focus-mode-values", back ? "auto,continuous-picture" : "fixed");
        params.set("focus-mode", back ? "auto" : "fixed");
        if (back) {
            params.set("flash-mode-values", "off,on,auto,torch");
            params.set("flash-mode", "off");
        }
        return camera;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invokeAutoFocusCallback(true, camera);
            }
        });
    }

    /**
     * The raw and postview callbacks are never called, and no check is made that preview is
     * running, which the real takePicture requires.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        final byte[] data = shootScene(camera.getParameters());
        stopPreview();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }

    private static byte[] shootScene(Camera.Parameters params) {
        Camera.Size size = params.getPictureSize();
        String rotation = params.get("rotation");
        boolean turned = rotation != null && Integer.parseInt(rotation) % 180 != 0;
        int w = turned ? size.height : size.width, h = turned ? size.width : size.height;
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawScene(new Canvas(photo), w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void drawScene(Canvas canvas, int w, int h) {
        String file = System.getProperty(SCENE_PROPERTY);
        Bitmap scene = file == null ? null : BitmapFactory.decodeFile(file);
        if (scene == null) {
            drawFace(canvas, w, h);
            return;
        }
        // centre-crop the scene
        float scale = Math.max((float) w / scene.getWidth(), (float) h / scene.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - scene.getWidth() * scale) / 2, (h - scene.getHeight() * scale) / 2);
        canvas.drawBitmap(scene, m, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    private static void drawFace(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.rgb(120, 150, 190));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 4f;
        paint.setColor(Color.rgb(225, 175, 140));
        canvas.drawOval(new RectF(cx - r, cy - r * 1.3f, cx + r, cy + r * 1.3f), paint);
        paint.setColor(Color.rgb(50, 35, 30));
        canvas.drawCircle(cx - r * 0.4f, cy - r * 0.3f, r * 0.1f, paint);
        canvas.drawCircle(cx + r * 0.4f, cy - r * 0.3f, r * 0.1f, paint);
        paint.setColor(Color.rgb(190, 70, 80));
        canvas.drawOval(new RectF(cx - r * 0.35f, cy + r * 0.5f, cx + r * 0.35f, cy + r * 0.7f), paint);
    }
}
