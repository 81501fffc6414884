package com.cydelor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.cydelor.makeup.R;

/**
 * The hint shown over the preview: a text, optionally with the fill light icon before it.
 */
public class RotateImageTextView extends TextView {
    public RotateImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextSizeAndTxt(int sizeSp, String text) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        setText(text);
    }

    public void setLightIconVisible(boolean visible) {
        setCompoundDrawablesWithIntrinsicBounds(visible ? R.drawable.fill_light_on_pressed : 0, 0, 0, 0);
    }
}
