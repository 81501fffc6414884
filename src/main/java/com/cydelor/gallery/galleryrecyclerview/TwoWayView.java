/*
 * A RecyclerView whose direction is set by installing a new non-reversed LinearLayoutManager.
 */
package com.cydelor.gallery.galleryrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 可横向或纵向排列的列表
 */
public class TwoWayView extends RecyclerView {

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the current layout manager, a grid included; any value other than
     * VERTICAL, null too, gives a horizontal list.
     */
    public void setOrientation(TwoWayLayoutManager.Orientation orientation) {
        setLayoutManager(new LinearLayoutManager(getContext(),
                orientation == TwoWayLayoutManager.Orientation.VERTICAL ? VERTICAL : HORIZONTAL, false));
    }
}
