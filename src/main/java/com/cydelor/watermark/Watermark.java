package com.cydelor.watermark;

/**
 * A watermark: the drawable that is drawn at the bottom right of the photo.
 */
public class Watermark {
    public final int resId;

    public Watermark(int resId) {
        this.resId = resId;
    }
}
