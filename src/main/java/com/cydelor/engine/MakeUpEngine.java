/*
 * Wraps a native makeup renderer that works through a handle created from one bitmap, which
 * initEngine must set up before any guarded call and unInit releases. Face data comes either from
 * native detection (detectFacePoint) or from a supplied FaceInfo (setFace). Either way the
 * landmark points are copied into mOutline, and detectFacePoint also fills faceRectInfo, which
 * getCropRect uses to centre a 3:4 crop on the face. makeupEffect reads a material pack's JSON and
 * feeds its layers to the native side in a fixed order, then copies the rendered image into the
 * caller's bitmap. The bitmap width and height stored at init drive the crop maths and the
 * clamping of face rectangles.
 */
package com.cydelor.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.cydelor.common.util.CommonUtil;
import com.cydelor.face.FaceInfo;
import com.cydelor.util.MaterialFileReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import me.everything.webp.WebPDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeUpEngine {
    private static final String TAG = MakeUpEngine.class.getSimpleName();

    /**
     * The two CHECK_FACIALOUTLINE values are meant for the checkFlag argument of detectFace;
     * setFace passes the literal 1, the same value as OPEN.
     */
    public final int CHECK_FACIALOUTLINE_OPEN = 1;
    public final int CHECK_FACIALOUTLINE_CLOSE = 0;
    /**
     * Minimum face size in pixels, and also the padding used to grow a face box that is smaller
     * than this and to build the fallback box.
     */
    private static final int FEAT_MIN_DIST = 10;

    private static final String MAKEUP_JSON_FILE_NAME = "material_pack.json";
    private static final String MAKEUP_JSON_ID = "ID";
    private static final String MAKEUP_JSON_FIRST_LUT = "FirstLut";
    private static final String MAKEUP_JSON_FACE_PART = "FacePart";
    private static final String MAKEUP_JSON_LAST_LUT = "LastLut";
    private static final String MAKEUP_JSON_NO_FILTER_PART = "NoFilterPart";

    private static final String WEBP_SUFFIX = ".webp";

    /**
     * Filters material parts: makeupEffect skips any part for which checkUpSource(resource id,
     * makeUpType) returns false.
     */
    public HistoryDataSource mHistorySource = new HistoryDataSource();

    /**
     * Set from the pack JSON's ID on each makeupEffect call, and used as the key for
     * mHistorySource lookups.
     */
    public String mResourceId = "";

    private MaterialFileReader mReadHelper;

    private CropUtil cropUtil = new CropUtil();

    /**
     * Encoded image bytes that getCropBuffData crops. They are assigned from outside, and when
     * still null the crop yields null.
     */
    public byte[] mBuffData = null;

    /**
     * Face box laid out as [left, top, bottom, right], as creatNoFaceCenterData fills it and
     * getCropRect reads it; detectFace writes it in place.
     */
    public int[] faceRectInfo = new int[4];
    private long mHandle = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Size of the original image, set from outside. getCropRect maps its result into this size
     * only when both values differ from the working size.
     */
    public int mOriWidth = 0;
    public int mOriHeight = 0;
    public int[] data = new int[154];
    public MakeUpEngine(Context context) {
        mReadHelper = new MaterialFileReader(context);
    }

    public long initEngine(Bitmap bitmap) {

        // The width and height are stored after init because getCropRect, creatNoFaceCenterData
        // and setFace compute in this bitmap's pixel space.
        mHandle = init(bitmap);
        Log.e("mkdbg","src w:"+bitmap.getWidth() +" h:" +bitmap.getHeight());
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        return mHandle;
    }

    public native long init(Bitmap bmp);

    public native void faceBeaty(long handle);

    public native void makeupFirstLut(long handle, Bitmap lutImg);

    public native void makeupFacePart(long handle, Bitmap facePart, FaceEle faceEle);

    public native void makeupLastLut(long handle, Bitmap lutImg);

    public native void getDstBmp(long handle, Bitmap dstImg);

    public native int unInit(long handle);

    public native int detectFace(long handle, Point[] points, Rect rect, int[] param, int checkFlag);

    public native static void restorepng(Bitmap dst);

    private static native void setFace(long handle, Rect r, int[] res);

    private static native void getDst(long handle, Bitmap bmp);

    private static native void getOri(long handle, Bitmap bmp);

    /**
     * Runs native detection over the whole image (null rect), writing the face box into
     * faceRectInfo. Points are kept only when ret is positive, and faceBeaty runs whatever the
     * detection result, so a failed detection still beautifies while leaving mOutline as it was.
     */
    public int detectFacePoint(int type) {
        CommonUtil.checkTrue(mHandle != 0);
        Point[] points = new Point[77];
        int ret = detectFace(mHandle, points, null, faceRectInfo, type);
        if (ret > 0) {
            addOutlinePoint(points);
        }
        faceBeaty(mHandle);
        return ret;
    }

    /**
     * Picks the side that is too long for 3:4 and crops it around the face centre, shifting the
     * window back inside the image when it overruns. Example 1000x1000 with face centre x=900:
     * cropw=750, the window 525..1275 overruns, so left=1000-750=250 and right=1000. Example
     * 600x1000 with face centre y=100: croph=800, top=-300 becomes 0 and bottom=500+300=800. When
     * neither or both flags hold, as for an exact 750x1000, the result stays null.
     */
    public RectF getCropRect(boolean isRestore) {
        Log.e("mkdbg","face L:"+ faceRectInfo[0] +" T:"+faceRectInfo[1]+" B:"+faceRectInfo[2]+" R:"+faceRectInfo[3]);
        int marginB = 0,marginR = 0,marginL = 0,marginT = 0;
        int cropw = (int) (mHeight * 0.75F);
        int croph = (int) (mWidth / 0.75F);
        boolean flag_w = cropw < mWidth ? true : false;
        boolean flag_h = croph < mHeight ? true : false;
        RectF rectface = null;
        Log.e("mkdbg","hor:"+flag_w+" ver:"+flag_h);
        if (flag_w || flag_h) {
            if ((!flag_w) && flag_h) {
                marginL = faceRectInfo[1] +(faceRectInfo[2] -  faceRectInfo[1]) / 2;
                // An odd crop size is rounded up to even so that halving it splits the window
                // evenly around the centre.
                if (croph % 2 == 0) {
                    marginB = croph;
                } else {
                    marginB = croph + 1;
                }
                marginT = marginL - marginB / 2;
                marginB = marginB / 2 + marginL;
                if (marginB > mHeight) {
                    marginT = mHeight - (marginB - marginL)*2;
                    marginB = mHeight;
                }
                if (marginT < 0) {
                    marginB = marginB + (-marginT);
                    marginT = 0;
                }
                rectface = new RectF(0, marginT, mWidth, marginB);
                Log.e("mkdbg","marginB:"+ marginB +" marginT:"+marginT+" W:"+rectface.width() +" H:"+rectface.height());
            } else if (flag_w && (!flag_h)) {
                marginR = faceRectInfo[0] + (faceRectInfo[3] -  faceRectInfo[0]) / 2;
                if (cropw % 2 == 0) {
                    marginB = cropw;
                } else {
                    marginB = cropw + 1;
                }
                marginL = marginR - marginB / 2;
                marginB = marginB / 2 + marginR;
                if (marginB > mWidth) {
                    marginL = mWidth - (marginB - marginR)*2;
                    marginB = mWidth;
                }
                if (marginL < 0) {
                    marginB = marginB + (-marginL);
                    marginL = 0;
                }
                rectface = new RectF(marginL, 0, marginB, mHeight);
                Log.e("mkdbg","marginR:"+ marginB +" marginL:"+marginL+" W:"+rectface.width() +" H:"+rectface.height());
            }
        }
        // Restoring maps the rect from working size to original size with a CENTER fit, so aspect
        // ratio is kept and any spare space is split evenly.
        if (!isRestore || mOriWidth == mWidth || mOriHeight == mHeight) {
            return rectface;
        }
        if (rectface == null) {
            return rectface;
        }
        RectF rectfTran = new RectF();
        Matrix mat = new Matrix();
        RectF rectSrc = new RectF(0, 0, mWidth, mHeight);
        RectF rectDest = new RectF(0, 0, mOriWidth, mOriHeight);
        mat.setRectToRect(rectSrc, rectDest, Matrix.ScaleToFit.CENTER);
        mat.mapRect(rectfTran, rectface);
        return rectfTran;
    }

    public byte[] getCropBuffData(RectF rect) {
        if (mBuffData == null) {
            return null;
        }
        return cropUtil.cropJpeg(mBuffData, rect);
    }

    /**
     * Fallback box for when no face is found: a 20-pixel square at the image centre. For a
     * 1000x800 image it gives [490, 390, 410, 510].
     */
    public void creatNoFaceCenterData() {
        int halfW = mWidth / 2;
        int halfH = mHeight / 2;
        faceRectInfo[0] = halfW - FEAT_MIN_DIST;
        faceRectInfo[1] = halfH - FEAT_MIN_DIST;
        faceRectInfo[2] = halfH + FEAT_MIN_DIST;
        faceRectInfo[3] = halfW + FEAT_MIN_DIST;
    }

    // 人脸特征点
    private Point[] mOutline = null;

    /**
     * Each detection gets a fresh 77-slot array, and each Point is copied, so later changes to the
     * caller's array never reach mOutline; null entries stay null.
     */
    private void addOutlinePoint(Point[] outline) {
        if (outline == null || outline.length <= 0) {
            return;
        }
        mOutline = new Point[77];
        for (int i = 0; i < outline.length; i++) {
            if (i < outline.length && outline[i] != null) {
                mOutline[i] = new Point(outline[i].x, outline[i].y);
            }
        }
    }

    public boolean isAvailable() {
        return (mHandle != 0);
    }

    /**
     * Zeroing the handle after release makes isAvailable report false and makes every guarded
     * method fail its check instead of reaching the freed native object.
     */
    public void unInit() {
        unInit(mHandle);
        mHandle = 0;
    }

    /**
     * @param path      素材包路径
     * @param outWidth  预览图宽度
     * @param outHeight 预览图高度
     * @param intensity 素材包整体化妆浓度
     * @param outBitmap 生成的预览图
     */
    public Bitmap makeupEffect(final String path, int outWidth, int outHeight,float intensity,  Bitmap outBitmap) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        JSONObject jObj;
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The pack JSON sits inside path, but the image names it lists are resolved against
            // path's parent folder (folderPath below).
            inputStream = mReadHelper.open(path + File.separator + MAKEUP_JSON_FILE_NAME);
            for (int len; (len = inputStream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, len);
            }
            String jsonString = new String(outputStream.toByteArray());
            jObj = new JSONObject(jsonString);

            mResourceId = jObj.optString(MAKEUP_JSON_ID);
            // A pack whose ID does not appear in its own path is not rendered at all, and
            // outBitmap comes back untouched.
            if (!path.trim().contains(mResourceId.trim())) {
                return outBitmap;
            }

            String folderPath = path.substring(0, path.lastIndexOf("/"));
            String bmpName;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            int premultipliedUnsupported = 0;
            // Setting inPremultiplied is wrapped because the field can be absent at runtime.
            // Catching NoSuchFieldError lets decoding go on with the platform default.
            try {
                opts.inPremultiplied = false;
            } catch (NoSuchFieldError e) {
                Log.e(TAG, "NoSuchFieldError " + e.getMessage());
                premultipliedUnsupported = 1;
            }

            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;


            // inScaled false keeps lookup images at their stored pixel size, so no density scaling
            // alters their contents.
            opts.inScaled = false;

            // 第一层滤镜
            bmpName = jObj.optString(MAKEUP_JSON_FIRST_LUT);
            Bitmap first = null;
            // The first LUT is handed to native as decoded, even if decoding returned null. It is
            // recycled right after, because native is expected to have finished with it by the
            // time the call returns.
            if (!TextUtils.isEmpty(bmpName.trim())){
                if (bmpName.endsWith(WEBP_SUFFIX)) {
                    first = WebPDecoder.getInstance().decodeWebP(readAllBytes(mReadHelper.open(folderPath + File.separator + bmpName)));
                }else{
                    first = BitmapFactory.decodeStream(mReadHelper.open(folderPath + File.separator + bmpName), null, opts);
                }

                CommonUtil.checkTrue(mHandle != 0);
                makeupFirstLut(mHandle, first);
                if (first != null && !first.isRecycled()) {
                    first.recycle();
                }
            }

            // 素材包中的单个效果
            FaceEle ele;
            // FacePart is required. When it is missing, optJSONArray gives null and parts.length()
            // throws NullPointerException, which ends the method in the handler below.
            JSONArray parts = jObj.optJSONArray(MAKEUP_JSON_FACE_PART);

            // Parts are applied in array order, each decoded, passed to makeupFacePart and
            // recycled before the next, so at most one part bitmap is alive at a time.
            for (int i = 0; i < parts.length(); i++) {
                ele = FaceEle.createByJson(parts.optString(i),intensity);
                if (!mHistorySource.checkUpSource(mResourceId, ele.makeUpType + "")) {
                    continue;
                }
                if (!TextUtils.isEmpty(ele.scImg)) {
                    Bitmap partBitmap = null;
                    if (ele.scImg.endsWith(WEBP_SUFFIX)) {
                        partBitmap = WebPDecoder.getInstance().decodeWebP(readAllBytes(mReadHelper.open(folderPath + File.separator + ele.scImg)));
                    } else {
                        partBitmap = BitmapFactory.decodeStream(
                                mReadHelper.open(folderPath + File.separator + ele.scImg), null, opts);
                    }
                    CommonUtil.checkTrue(mHandle != 0);
                    makeupFacePart(mHandle, partBitmap, ele);
                    if (partBitmap != null && !partBitmap.isRecycled()) {
                        partBitmap.recycle();
                    }
                } else {
                    // 有些特效没有图片资源，根据makeUpType来判断
                    if (isMakeupTypeNoBitmap(ele.makeUpType)) {
                        CommonUtil.checkTrue(mHandle != 0);
                        makeupFacePart(mHandle, null, ele);
                    }
                }
            }

            // 溶图类型的滤镜
            parts = jObj.optJSONArray(MAKEUP_JSON_NO_FILTER_PART);
            bmpName = jObj.optString(MAKEUP_JSON_LAST_LUT);

            if (!TextUtils.isEmpty(bmpName.trim())) {
                Bitmap last = null;
                if (bmpName.endsWith(WEBP_SUFFIX)) {
                    last = WebPDecoder.getInstance().decodeWebP(readAllBytes(mReadHelper.open(folderPath + File.separator + bmpName)));
                } else {
                    last = BitmapFactory.decodeStream(mReadHelper.open(folderPath + File.separator + bmpName), null, opts);
                }
                // Unlike the first LUT, the last LUT reaches native only when decoding gave a
                // bitmap.
                if (last != null) {
                    CommonUtil.checkTrue(mHandle != 0);
                    makeupLastLut(mHandle, last);
                    if (last != null && !last.isRecycled()) {
                        last.recycle();
                    }
                }
            }
            if (parts != null) {
                for (int i = 0; i < parts.length(); i++) {
                    ele = FaceEle.createByJson(parts.optString(i),intensity);
                    if (!mHistorySource.checkUpSource(mResourceId, ele.makeUpType + "")) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(ele.scImg)) {
                        Bitmap partBitmap = null;
                        if (ele.scImg.endsWith(WEBP_SUFFIX)) {
                            partBitmap = WebPDecoder.getInstance().decodeWebP(readAllBytes(mReadHelper.open(folderPath + File.separator + ele.scImg)));
                        } else {
                            partBitmap = BitmapFactory.decodeStream(
                                    mReadHelper.open(folderPath + File.separator + ele.scImg), null, opts);
                        }
                        CommonUtil.checkTrue(mHandle != 0);
                        makeupFacePart(mHandle, partBitmap, ele);
                        if (partBitmap != null && !partBitmap.isRecycled()) {
                            partBitmap.recycle();
                        }
                    } else {
                        // 有些特效没有图片资源，根据makeUpType来判断
                        if (isMakeupTypeNoBitmap(ele.makeUpType)) {
                            CommonUtil.checkTrue(mHandle != 0);
                            makeupFacePart(mHandle, null, ele);
                        }
                    }
                }
            }
            CommonUtil.checkTrue(mHandle != 0);
            // 将化妆渲染后的Bitmap取回来
            getDstBmp(mHandle, outBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException" + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "JSONException" + e.getMessage());
        } catch (NullPointerException e) {
            // 预览图生成失败
            e.printStackTrace();
            Log.e(TAG, "NullPointerException" + e.getMessage());
        } finally {
            // Only the JSON streams are closed here: WebP image streams are closed by
            // readAllBytes, and streams passed to decodeStream are not closed in this method.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outBitmap;
    }

    // 有些特效没有图片资源，根据makeUpType来判断
    private boolean isMakeupTypeNoBitmap(int makeUpType) {
        return makeUpType == 50 ||
                makeUpType == 56 ||
                makeUpType == 57 ||
                makeUpType == 62 ||
                makeUpType == 63 ||
                makeUpType == 94 ||
                makeUpType == 5;
    }

    /**
     * Uses an externally detected face instead of native full-image detection. The Rect in
     * faceInfo is changed in place, so the caller's FaceInfo sees the widened, clamped box.
     */
    public void setFace(FaceInfo faceInfo) {
        CommonUtil.checkTrue(mHandle != 0);
        Rect faceRect = faceInfo.face;
        int[] offsetEyes = new int[]{
                faceInfo.eye1.centerX(),
                faceInfo.eye1.centerY(),
                faceInfo.eye2.centerX(),
                faceInfo.eye2.centerY(),
                faceInfo.mouth.centerX(),
                faceInfo.mouth.centerY()
        };

        // TODO 通过两个眼睛的位置来计算面部的实际大小
        int face_w = offsetEyes[2] - offsetEyes[0];
        int face_h = offsetEyes[5] - offsetEyes[1];
        face_h -= offsetEyes[5] - offsetEyes[3];
        if (face_w < FEAT_MIN_DIST || face_h < FEAT_MIN_DIST) {
        }

        // 人脸的位置过小，会导致无法检测人脸特征点
        if (faceRect.width() < FEAT_MIN_DIST) {
            faceRect.left -= FEAT_MIN_DIST;
            faceRect.right += FEAT_MIN_DIST;
        }
        if (faceRect.height() < FEAT_MIN_DIST) {
            faceRect.top -= FEAT_MIN_DIST;
            faceRect.bottom += FEAT_MIN_DIST;
        }
        // The clamp keeps the box inside 0..width-1 and 0..height-1 of the initEngine bitmap.
        faceRect.left = Math.max(faceRect.left, 0);
        faceRect.right = Math.min(faceRect.right, mWidth -1);
        faceRect.top = Math.max(faceRect.top, 0);
        faceRect.bottom = Math.min(faceRect.bottom, mHeight -1);

        Point[] points = new Point[77];
        // The detected box goes into a throwaway array and the return value is ignored, so
        // faceRectInfo and the later crop keep their earlier values.
        detectFace(mHandle, points, faceRect, new int[4], 1);
        addOutlinePoint(points);
    }

    /**
     * Reads the stream to its end in 16 KiB chunks and always closes it. On an IOException it
     * returns whatever bytes were read before the failure, possibly none.
     */
    private byte[] readAllBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        try {
            int offset = 0;
            while ((offset = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, offset);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return out.toByteArray();
    }

    public void getOriBmp(Bitmap oriBitmap) {
        CommonUtil.checkTrue(mHandle != 0);
        getOri(mHandle, oriBitmap);
    }

    /**
     * Fills bmp with the native result through getDst. The returned value is always null, so
     * callers read the result from bmp.
     */
    public Bitmap getDstBmp(Bitmap bmp) {
        CommonUtil.checkTrue(mHandle != 0);
        getDst(mHandle, bmp);
        return null;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter what adjustPoint later
     * sends to native.
     */
    public Point[] getOutline() {
        return mOutline;
    }

    /**
     * Needs a prior successful detectFacePoint or setFace, because mOutline is still null before
     * that and mOutline.length would throw. Native refines the stored points using the per-point
     * offsets.
     */
    public void adjustPoint(Point[] offsets) {
        CommonUtil.checkTrue(mHandle != 0);
        refineFacialLandmark(mHandle, mOutline, offsets, mOutline.length);
    }

    public native void refineFacialLandmark(long handle, Point[] outline, Point[] offsets, int count);

}
