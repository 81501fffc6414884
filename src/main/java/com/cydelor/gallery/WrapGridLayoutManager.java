/*
 * A GridLayoutManager whose only constructor passes context, span count, orientation and the
 * reverse flag straight to the superclass.
 */
package com.cydelor.gallery;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 高度随内容的网格（嵌在外层列表的一行中，RecyclerView 的自动测量给出内容高度）
 */
public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
