package com.cydelor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The countdown number shown over the preview.
 */
public class MyRotateTextView extends TextView {
    public MyRotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
