/*
 * Feeds a horizontal list of makeup packs. setItems copies the list, setSelectedPosition marks one
 * cell, and addDownloading/removeDownloading keep a set of positions whose cells show as
 * downloading and ignore taps. Each bind passes the pack and its downloading flag to
 * MakeListItemView, and a tap reaches the listener with the cell, the item and the current adapter
 * position.
 */
package com.cydelor.makeup.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cydelor.makeup.data.MakeupItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The makeup packs in a row of MakeListItemView cells, the selected one marked. A tap on a cell
 * goes to the listener, except on a cell whose pack is downloading.
 */
public class MakeupListAdapter extends RecyclerView.Adapter<MakeupListAdapter.Holder> {

    public interface OnItemClickListener {
        void onMakeupItemSelected(MakeListItemView view, MakeupItem item, int pos);
    }

    private Context context;
    private OnItemClickListener listener;
    private List<MakeupItem> items = new ArrayList<>();
    /**
     * -1 matches no position, so no cell is selected until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    /**
     * Keyed by position, not by pack, so after setItems changes the order the marks stay on the
     * same indexes.
     */
    private Set<Integer> downloading = new HashSet<>();

    public MakeupListAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<MakeupItem> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Nothing is notified here, so a cell shows the new state only when it is next bound, for
     * instance after setSelectedPosition or setItems.
     */
    public void addDownloading(int position) {
        downloading.add(position);
    }

    public void removeDownloading(int position) {
        downloading.remove(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new MakeListItemView(context));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final MakeListItemView cell = (MakeListItemView) holder.itemView;
        cell.setItem(items.get(position), downloading.contains(position));
        cell.setSelected(position == selectedPosition);
        cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read at tap time because the bound position can be stale after inserts or
                // removals; NO_POSITION means the holder is no longer in the list.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && !downloading.contains(pos)) {
                    listener.onMakeupItemSelected(cell, items.get(pos), pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
