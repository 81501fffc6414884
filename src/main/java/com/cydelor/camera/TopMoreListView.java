package com.cydelor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of setting buttons (touch capture, delay) in the top "more" list.
 */
public class TopMoreListView extends LinearLayout {
    public TopMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
