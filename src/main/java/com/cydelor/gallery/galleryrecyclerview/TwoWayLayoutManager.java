/*
 * Holds only the two-value Orientation enum that TwoWayView.setOrientation reads.
 */
package com.cydelor.gallery.galleryrecyclerview;

/**
 * TwoWayView 的布局方向
 */
public class TwoWayLayoutManager {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }
}
