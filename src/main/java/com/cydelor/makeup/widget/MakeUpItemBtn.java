package com.cydelor.makeup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A makeup part button of the adjust panel. mKey is the part's group of ids in the pack; the
 * status picks the level of its background: off, on, or missing from the pack.
 */
public class MakeUpItemBtn extends TextView {
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_SELECTED = 1;
    public static final int STATUS_DISABLED = 2;

    private String mKey;

    public MakeUpItemBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setItemStatus(int status) {
        getBackground().setLevel(status);
    }
}
