/*
 * Each init copies the bitmap's pixels into a State kept under a new handle, counting up from 1,
 * and unInit drops that State. detectFace and refineFacialLandmark set the 77 points that
 * makeupFacePart reads, so a part drawn before any points are set has no box and changes nothing.
 * Render calls (the two LUTs, makeupFacePart, getDstBmp) first reset the working pixels to the
 * original when the fresh flag is set. getDstBmp sets the flag again after copying out, so the
 * effects between two getDstBmp calls build on one another and the next round starts over. getDst
 * and getOri only copy pixels out.
 */
package com.cydelor.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.cydelor.engine.FaceEle;
import com.cydelor.engine.MakeUpEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the makeup engine's native library (a face detector and renderer): a Robolectric
 * shadow of MakeUpEngine's native methods, plain but computed from the picture. The face is the
 * box of skin-toned pixels (none: 0 faces); its 77 points are a fixed template scaled into the box;
 * refineFacialLandmark takes the moved points; each part is blended over the box of its points
 * (its image stretched there, or its colour in that box's ellipse) with the strength given; a LUT
 * (row 0 of the image maps each channel value 0..255) recolours the picture. Each effect starts
 * again from the original; getDst/getOri give the result / the original.
 */
@Implements(MakeUpEngine.class)
public class ShadowMakeUpEngine {
    /** x, y in a unit face box: 0-15 jaw, 16-27 brows, 28-47 eyes, 48-57 nose, 58-75 lips, 76 centre. */
    static final float[] TEMPLATE = new float[154];
    private static int n = 0;

    static {
        for (int i = 0; i < 16; i++) put(0.5 - 0.5 * Math.cos(Math.PI * i / 15), 0.45 + 0.55 * Math.sin(Math.PI * i / 15));
        for (int s = 0; s < 2; s++) for (int i = 0; i < 6; i++) put(0.15 + 0.43 * s + 0.27 * i / 5, 0.30 - 0.04 * Math.sin(Math.PI * i / 5));
        for (int s = 0; s < 2; s++) ellipse(0.32 + 0.36 * s, 0.40, 0.09, 0.035, 10);
        for (int i = 0; i < 5; i++) put(0.5, 0.42 + 0.05 * i);
        for (int i = 0; i < 5; i++) put(0.42 + 0.04 * i, 0.64);
        ellipse(0.5, 0.78, 0.15, 0.06, 12);
        ellipse(0.5, 0.78, 0.10, 0.025, 6);
        put(0.5, 0.55);
    }

    private static void put(double x, double y) {
        TEMPLATE[n++] = (float) x;
        TEMPLATE[n++] = (float) y;
    }

    private static void ellipse(double cx, double cy, double rx, double ry, int count) {
        for (int k = 0; k < count; k++) put(cx - rx * Math.cos(2 * Math.PI * k / count), cy + ry * Math.sin(2 * Math.PI * k / count));
    }

    static class State {
        int w, h;
        int[] ori, work;
        boolean fresh = true;
        Point[] points = new Point[77];
    }

    private static final Map<Long, State> states = new HashMap<Long, State>();
    private static long nextHandle = 1;

    @Implementation
    protected long init(Bitmap bmp) {
        State s = new State();
        s.w = bmp.getWidth();
        s.h = bmp.getHeight();
        s.ori = new int[s.w * s.h];
        bmp.getPixels(s.ori, 0, s.w, 0, 0, s.w, s.h);
        s.work = s.ori.clone();
        synchronized (states) {
            states.put(nextHandle, s);
            return nextHandle++;
        }
    }

    private static State state(long handle, boolean render) {
        State s;
        synchronized (states) {
            s = states.get(handle);
        }
        if (render && s.fresh) {
            s.work = s.ori.clone();
            s.fresh = false;
        }
        return s;
    }

    @Implementation
    protected int unInit(long handle) {
        synchronized (states) {
            states.remove(handle);
        }
        return 0;
    }

    /** No smoothing in the stand-in: the original stays the base of each effect. */
    @Implementation
    protected void faceBeaty(long handle) {
    }

    @Implementation
    protected int detectFace(long handle, Point[] points, Rect rect, int[] param, int checkFlag) {
        State s = state(handle, false);
        Rect box = rect != null ? new Rect(rect) : skinBox(s);
        if (box == null) {
            return 0;
        }
        for (int i = 0; i < 77; i++) {
            points[i] = new Point(box.left + Math.round(TEMPLATE[2 * i] * box.width()), box.top + Math.round(TEMPLATE[2 * i + 1] * box.height()));
            s.points[i] = new Point(points[i]);
        }
        param[0] = box.left;
        param[1] = box.top;
        param[2] = box.bottom;
        param[3] = box.right;
        return 1;
    }

    /** Box of the skin-toned pixels (every 2nd pixel sampled); null when they are under 2%. */
    private static Rect skinBox(State s) {
        int minX = s.w, minY = s.h, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < s.h; y += 2) {
            for (int x = 0; x < s.w; x += 2) {
                int c = s.ori[y * s.w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                if (r > 95 && g > 40 && b > 20 && r - Math.min(g, b) > 15 && r - g > 15 && r > b) {
                    count++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // Only every 2nd row and column is sampled, so count * 4 estimates all the skin pixels.
        // The box is kept when that estimate is at least 1 in 50 of the pixels; a 100x100 picture
        // needs count of at least 50.
        return count * 4 * 50 < s.w * s.h ? null : new Rect(minX, minY, maxX + 1, maxY + 1);
    }

    @Implementation
    protected void refineFacialLandmark(long handle, Point[] outline, Point[] offsets, int count) {
        State s = state(handle, false);
        for (int i = 0; i < count; i++) {
            if (offsets[i] != null) {
                s.points[i] = new Point(offsets[i]);
            }
        }
    }

    @Implementation
    protected void makeupFirstLut(long handle, Bitmap lutImg) {
        lut(state(handle, true), lutImg);
    }

    @Implementation
    protected void makeupLastLut(long handle, Bitmap lutImg) {
        lut(state(handle, true), lutImg);
    }

    private static void lut(State s, Bitmap lut) {
        if (lut == null || lut.getWidth() < 256) {
            return;
        }
        int[] map = new int[256];
        lut.getPixels(map, 0, 256, 0, 0, 256, 1);
        for (int i = 0; i < s.work.length; i++) {
            int c = s.work[i];
            s.work[i] = Color.rgb(Color.red(map[Color.red(c)]), Color.green(map[Color.green(c)]), Color.blue(map[Color.blue(c)]));
        }
    }

    @Implementation
    protected void makeupFacePart(long handle, Bitmap facePart, FaceEle faceEle) {
        State s = state(handle, true);
        Rect box = null;
        for (int i : faceEle.points) {
            Point p = s.points[i];
            if (p == null) {
                continue;
            }
            if (box == null) {
                box = new Rect(p.x, p.y, p.x + 1, p.y + 1);
            } else {
                box.union(p.x, p.y);
            }
        }
        if (box == null || !box.intersect(0, 0, s.w, s.h)) {
            return;
        }
        int bw = box.width(), bh = box.height();
        int[] part = null;
        if (facePart != null) {
            part = new int[facePart.getWidth() * facePart.getHeight()];
            facePart.getPixels(part, 0, facePart.getWidth(), 0, 0, facePart.getWidth(), facePart.getHeight());
        }
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                int c;
                if (part != null) {
                    c = part[(y * facePart.getHeight() / bh) * facePart.getWidth() + x * facePart.getWidth() / bw];
                } else {
                    float dx = (x + 0.5f) / bw - 0.5f, dy = (y + 0.5f) / bh - 0.5f;
                    c = dx * dx + dy * dy <= 0.25f ? faceEle.color : 0;
                }
                float a = Color.alpha(c) / 255f * Math.min(1f, faceEle.intensity);
                int i = (box.top + y) * s.w + box.left + x, d = s.work[i];
                s.work[i] = Color.rgb(mix(Color.red(d), Color.red(c), a), mix(Color.green(d), Color.green(c), a), mix(Color.blue(d), Color.blue(c), a));
            }
        }
    }

    private static int mix(int from, int to, float a) {
        return Math.round(from + (to - from) * a);
    }

    @Implementation
    protected void getDstBmp(long handle, Bitmap dstImg) {
        State s = state(handle, true);
        write(s, s.work, dstImg);
        s.fresh = true;
    }

    @Implementation
    protected static void getDst(long handle, Bitmap bmp) {
        State s = state(handle, false);
        write(s, s.work, bmp);
    }

    @Implementation
    protected static void getOri(long handle, Bitmap bmp) {
        State s = state(handle, false);
        write(s, s.ori, bmp);
    }

    /** Copies the pixels in through a buffer, which works on immutable bitmaps too, as native code does. */
    private static void write(State s, int[] px, Bitmap dst) {
        Bitmap tmp = Bitmap.createBitmap(px, s.w, s.h, Bitmap.Config.ARGB_8888);
        if (dst.getConfig() != Bitmap.Config.ARGB_8888) {
            tmp = tmp.copy(dst.getConfig(), false);
        }
        ByteBuffer buf = ByteBuffer.allocate(tmp.getByteCount());
        tmp.copyPixelsToBuffer(buf);
        buf.rewind();
        dst.copyPixelsFromBuffer(buf);
    }
}
