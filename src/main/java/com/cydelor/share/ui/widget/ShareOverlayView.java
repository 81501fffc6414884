/*
 * Builds the share panel. The constructor inflates the layout, sets up a horizontal channel list
 * and the home button, and starts a float-in animation. The host then calls setReturnHandler and
 * setShareInfo. A channel tap passes the stored path and uri, with that channel's tag, to
 * ShareDispatcher, and a home tap sends message 4098 to the return handler.
 */
package com.cydelor.share.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.makeup.R;
import com.cydelor.share.channel.ShareDispatcher;

/**
 * The share panel: a row of channels, the back-to-gallery row and a home button. A tap on
 * a channel hands its tag to ShareDispatcher; home sends 4098 to the return handler.
 */
public class ShareOverlayView extends LinearLayout {
    // Tags as ShareDispatcher routes them, with each channel's name and art.
    private static final int[] TAGS = {65538, 65554, 65544, 65556, 65557, 65545, 65558, 65559, 65555, 65539};
    /**
     * NAMES and ICONS run in step with TAGS, so entry i of each array describes the same cell.
     * getItemCount counts TAGS, so all three arrays must keep the same length and order.
     */
    private static final int[] NAMES = {R.string.share_channel_album, R.string.share_channel_instagram,
            R.string.share_channel_facebook, R.string.share_channel_messenger, R.string.share_channel_whatsapp,
            R.string.share_channel_twitter, R.string.share_channel_snapchat, R.string.share_channel_line,
            R.string.share_channel_pinterest, R.string.share_channel_more};
    private static final int[] ICONS = {R.drawable.share_channel_album, R.drawable.share_channel_instagram,
            R.drawable.share_channel_facebook, R.drawable.share_channel_messenger, R.drawable.share_channel_whatsapp,
            R.drawable.share_channel_twitter, R.drawable.share_channel_snapchat, R.drawable.share_channel_line,
            R.drawable.share_channel_pinterest, R.drawable.share_channel_more};

    public RecyclerView recyclerView;
    public ChannelAdapter adapter;
    private Handler returnHandler;
    private String path;
    private Uri uri;

    public ShareOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.share_overlay_view, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.share_channel_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.share_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // returnHandler is only set by setReturnHandler, which has to run before the home
                // button can be tapped.
                returnHandler.sendEmptyMessage(4098);
            }
        });
        // The panel floats up into place when the screen opens.
        Animation floatAnimation = new TranslateAnimation(0, 0, 60 * getResources().getDisplayMetrics().density, 0);
        // The offset is 60 dp converted to pixels, so at density 2.0 the panel starts 120 px lower
        // and rises into place over 400 ms.
        floatAnimation.setDuration(400);
        startAnimation(floatAnimation);
    }

    public void setReturnHandler(Handler returnHandler) {
        this.returnHandler = returnHandler;
    }

    public void setShareInfo(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }

    /**
     * Clears the float-in animation, leaving the panel where its layout puts it.
     */
    public void stopFloatAnimation() {
        clearAnimation();
    }

    public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_channel_item, parent, false);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract, and the
            // cell needs no fields of its own.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            TextView cell = (TextView) holder.itemView;
            cell.setText(NAMES[position]);
            cell.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[position], 0, 0);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // path and uri are read at tap time, so setShareInfo must have run before a
                    // tap. getContext() is cast to Activity, so the view has to be placed in an
                    // activity.
                    ShareDispatcher.getInstance((Activity) getContext(), path, uri).shareTo(TAGS[position]);
                }
            });
        }

        @Override
        public int getItemCount() {
            return TAGS.length;
        }
    }
}
