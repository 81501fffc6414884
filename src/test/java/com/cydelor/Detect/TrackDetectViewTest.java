/*
 * Draws a TrackDetectView with two face rectangles into a 300x300 bitmap and samples single
 * pixels. The checks are that a face corner is opaque, that the long sides of a tall face use the
 * same frame color, and that the inside of each face and the gap between the faces stay
 * transparent.
 */
package com.cydelor.Detect;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackDetectViewTest {
    @Test
    public void drawsFixedWidthFrameOverEachFace() {
        TrackDetectView view = new TrackDetectView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 300, 300);
        view.setFaces(new Rect[]{new Rect(10, 10, 110, 210), new Rect(150, 150, 290, 200)});
        Bitmap shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        int frame = shot.getPixel(10, 10);
        assertEquals(0xFF, frame >>> 24);
        // The border keeps its width along the stretched sides, and the middle stays clear.
        assertEquals(frame, shot.getPixel(12, 110));
        // The left edge is at x=10, and x=12 is still frame while x=14 is clear, so the border is
        // 3 to 4 pixels wide even on a 200-pixel-tall face.
        assertEquals(0, shot.getPixel(14, 110));
        assertEquals(frame, shot.getPixel(108, 110));
        assertEquals(0, shot.getPixel(60, 110));
        assertEquals(frame, shot.getPixel(220, 151));
        assertEquals(0, shot.getPixel(220, 175));
        // The point (130,130) lies between the two rectangles, so nothing is drawn outside the
        // faces.
        assertEquals(0, shot.getPixel(130, 130));
    }
}
