/*
 * Shows the watermarks from WatermarkManager in a list, reading the shared static list on each
 * bind and count. currentIndex marks the selected cell. A tap moves it to the tapped position,
 * rebinds every cell, then reports the watermark and its index to the listener.
 */
package com.cydelor.watermark;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydelor.makeup.R;

/**
 * One cell per watermark; the current one is shown selected. A tap makes it current and tells the
 * listener.
 */
public class WatermarkListAdapter extends RecyclerView.Adapter<WatermarkListAdapter.Holder> {

    public interface OnWaterSelectedListener {
        void onWaterSelected(Watermark watermark, int index);
    }

    /**
     * Starts at 0, so the first watermark shows as selected until setCurrentIndex is called.
     */
    private int currentIndex = 0;
    private OnWaterSelectedListener listener;

    public void setCurrentIndex(int index) {
        currentIndex = index;
        // Rebinds all cells so the old selection loses its mark and the new one gains it.
        notifyDataSetChanged();
    }

    public void setOnWaterSelectedListener(OnWaterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.watermark_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.image.setImageResource(WatermarkManager.getWatermarks().get(position).resId);
        holder.itemView.setSelected(position == currentIndex);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taken at tap time, not at bind time, so it stays right if cells have moved.
                int index = holder.getAdapterPosition();
                setCurrentIndex(index);
                if (listener != null) {
                    listener.onWaterSelected(WatermarkManager.getWatermarks().get(index), index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return WatermarkManager.getWatermarks().size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;

        Holder(View view) {
            super(view);
            // Looked up once per holder and reused on each bind.
            image = (ImageView) view.findViewById(R.id.watermark_item_image);
        }
    }
}
