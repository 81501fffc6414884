/*
 * Runs MakeUpEngine on a synthetic 240x320 photo with or without a skin-toned oval. It checks face
 * detection and landmarks, makeup strength and restore, refusal of a pack whose folder name lacks
 * its ID, and the 3:4 crop rectangle with or without a face. The engine is first given a bitmap
 * with initEngine, and detectFacePoint must run before getOutline or makeupEffect can use
 * landmarks.
 */
package com.cydelor.engine;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MakeUpEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** 240x320 blue picture, with a skin-toned oval at 60,40-180,280 when face is set. */
    public static Bitmap photo(boolean face) {
        Bitmap bmp = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(40, 70, 160));
        if (face) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(225, 170, 140));
            canvas.drawOval(new RectF(60, 40, 180, 280), paint);
        }
        return bmp;
    }

    /** Sum of the channel differences of the two pictures at p. */
    public static int diff(Bitmap a, Bitmap b, Point p) {
        int c = a.getPixel(p.x, p.y), d = b.getPixel(p.x, p.y);
        return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d)) + Math.abs(Color.blue(c) - Color.blue(d));
    }

    @Test
    public void detectFacePointFindsTheFaceOnlyWhereThereIsOne() {
        MakeUpEngine engine = new MakeUpEngine(context);
        engine.initEngine(photo(true));
        assertEquals(1, engine.detectFacePoint(1));
        int[] r = engine.faceRectInfo;
        // faceRectInfo is ordered left, top, bottom, right, so it should match the oval's 60, 40,
        // 280, 180 within 2 pixels.
        assertTrue(Math.abs(r[0] - 60) <= 2 && Math.abs(r[1] - 40) <= 2 && Math.abs(r[2] - 280) <= 2 && Math.abs(r[3] - 180) <= 2);
        for (Point p : engine.getOutline()) {
            assertTrue(p.x >= r[0] && p.x <= r[3] && p.y >= r[1] && p.y <= r[2]);
        }

        engine = new MakeUpEngine(context);
        engine.initEngine(photo(false));
        assertEquals(0, engine.detectFacePoint(1));
        // With no face, getOutline returns null, and after unInit the engine reports it is not
        // available.
        assertNull(engine.getOutline());
        engine.unInit();
        assertFalse(engine.isAvailable());
    }

    @Test
    public void makeupEffectPaintsThePartsOfAPackWhoseIdIsInItsPath() throws Exception {
        Bitmap ori = photo(true), bmp = ori.copy(Bitmap.Config.ARGB_8888, true);
        MakeUpEngine engine = new MakeUpEngine(context);
        engine.initEngine(bmp);
        engine.detectFacePoint(1);
        Point[] pts = engine.getOutline();
        // The points used are the midpoint of landmarks 58 and 64 on the lips, the midpoint of 28
        // and 33 on an eye, and landmark 50 on the nose.
        Point lips = new Point((pts[58].x + pts[64].x) / 2, pts[58].y), eye = new Point((pts[28].x + pts[33].x) / 2, pts[28].y);
        Point nose = pts[50], background = new Point(5, 5);

        // The pack paints the lips and eyes, while the nose and the background corner stay exactly
        // as they were.
        engine.makeupEffect("makeup/rose", 240, 320, 0.4f, bmp);
        int weak = diff(ori, bmp, lips);
        assertTrue(weak > 0 && diff(ori, bmp, eye) > 0);
        assertEquals(0, diff(ori, bmp, nose) + diff(ori, bmp, background));
        // Painting again at full strength moves the lips further from the original than the 0.4
        // pass did.
        engine.makeupEffect("makeup/rose", 240, 320, 1.0f, bmp);
        assertTrue(diff(ori, bmp, lips) > weak);
        // getOriBmp copies the untouched original back into bmp.
        engine.getOriBmp(bmp);
        assertEquals(0, diff(ori, bmp, lips));

        // The same pack in a folder whose name lacks its ID "rose" is refused.
        File dir = new File(context.getFilesDir(), "other");
        dir.mkdirs();
        InputStream in = context.getAssets().open("makeup/rose/material_pack.json");
        FileOutputStream out = new FileOutputStream(new File(dir, "material_pack.json"));
        for (int c; (c = in.read()) != -1; ) out.write(c);
        out.close();
        // The refused pack returns the same bitmap unchanged.
        assertSame(bmp, engine.makeupEffect(dir.getPath(), 240, 320, 1.0f, bmp));
        assertEquals(0, diff(ori, bmp, lips));
    }

    @Test
    public void getCropRectCutsA3to4WindowAroundTheFace() {
        MakeUpEngine engine = new MakeUpEngine(context);
        engine.initEngine(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888));
        // The face spans 1700 to 1900 vertically. A 3:4 window over the full 1000 width is 1334
        // tall, since 1333.3 is rounded up, and it is pushed against the bottom: 2000 - 1334 =
        // 666.
        engine.faceRectInfo = new int[]{400, 1700, 1900, 600};
        assertEquals(new RectF(0, 666, 1000, 2000), engine.getCropRect(false));
        engine.faceRectInfo = new int[]{400, 0, 100, 600};
        // A face at the top clamps the window to start at 0.
        assertEquals(new RectF(0, 0, 1000, 1334), engine.getCropRect(false));

        // Restored into the 2000x4000 original; the JPEG crop of the original has that size.
        engine.mOriWidth = 2000;
        engine.mOriHeight = 4000;
        RectF rect = engine.getCropRect(true);
        // Every value of the 0, 0, 1000, 1334 window is doubled into the 2000x4000 original, which
        // gives a height of 2668.
        assertEquals(new RectF(0, 0, 2000, 2668), rect);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(2000, 4000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        engine.mBuffData = jpeg.toByteArray();
        Bitmap cut = BitmapFactory.decodeByteArray(engine.getCropBuffData(rect), 0, engine.getCropBuffData(rect).length);
        assertEquals(2000, cut.getWidth());
        assertEquals(2668, cut.getHeight());

        engine = new MakeUpEngine(context);
        engine.initEngine(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        // Without a face, the 400x200 landscape picture gets a centered 3:4 window: 200 * 3 / 4 =
        // 150 wide, starting at (400 - 150) / 2 = 125.
        engine.creatNoFaceCenterData();
        assertEquals(new RectF(125, 0, 275, 200), engine.getCropRect(false));
        engine.initEngine(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
        // Initializing again with a new bitmap, without making the centered face data, leaves no
        // crop rectangle.
        assertNull(engine.getCropRect(false));
    }
}
