/*
 * Builds the picker from the watermark_list_view layout. It forwards the current index and the
 * selection listener to its WatermarkListAdapter, and the down button's handler comes from
 * setDownClickListener.
 */
package com.cydelor.watermark;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cydelor.makeup.R;

/**
 * The watermark picker that slides up over the editor: a "down" button that closes it and a
 * horizontal row of watermarks.
 */
public class WatermarkListView extends LinearLayout {
    /**
     * Created while the view is built, before the constructor body runs, so setAdapter there
     * already has it.
     */
    private WatermarkListAdapter adapter = new WatermarkListAdapter();

    public WatermarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // This view is the root, so the layout's children are added to it and findViewById can
        // reach them.
        inflate(context, R.layout.watermark_list_view, this);
        RecyclerView list = (RecyclerView) findViewById(R.id.watermark_rv);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
    }

    public void setCurrentIndex(int index) {
        adapter.setCurrentIndex(index);
    }

    public void setDownClickListener(View.OnClickListener listener) {
        findViewById(R.id.watermark_down).setOnClickListener(listener);
    }

    public void setOnWaterSelectedListener(WatermarkListAdapter.OnWaterSelectedListener listener) {
        adapter.setOnWaterSelectedListener(listener);
    }
}
