/*
 * Binds channel rows and reports clicks, long presses and focus through one four-argument
 * callback. onBindViewHolder fills each row's number, name, marks and logo and sets its colour
 * from selected_pos. It also wires listeners that look up the channel at the row's current
 * position when they fire. updateData swaps the list and the highlight with a full refresh.
 * setSelectedPosition repaints only the attached rows, through the RecyclerView reference kept
 * between attach and detach. paint is the single place the highlight colour is chosen, so binding
 * and repainting agree.
 */
package com.fenvozo.livestore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cytevan.supreme.LiveArtwork;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.models.EPGChannel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Channel column of the live screen: number, logo, name and the favourite and lock marks of each
 * channel. The callback gets (channel, position, clicked, longClicked): a click sends (true,
 * false), a long press (false, true) and a row gaining focus (false, false). selected_pos is the
 * highlighted row, drawn in the accent colour; -1 highlights none.
 */
public class RecyclerLiveChannelAdapter extends RecyclerView.Adapter<RecyclerLiveChannelAdapter.ChannelViewHolder> {
    public Context context;
    public List<EPGChannel> epgChannels;
    /**
     * Compared with each row's position in paint. -1 matches no bound row.
     */
    public int selected_pos;
    public Function4<EPGChannel, Integer, Boolean, Boolean, Unit> clickFunctionListener;
    private RecyclerView recyclerView;

    /**
     * A null list is accepted and shows no rows until updateData supplies one.
     */
    public RecyclerLiveChannelAdapter(Context context, List<EPGChannel> epgChannels, int selected_pos,
                                      Function4<EPGChannel, Integer, Boolean, Boolean, Unit> clickFunctionListener) {
        this.context = context;
        this.epgChannels = epgChannels;
        this.selected_pos = selected_pos;
        this.clickFunctionListener = clickFunctionListener;
    }

    /** Shows a new list with the given row highlighted (-1 for none). */
    public void updateData(List<EPGChannel> epgChannels, int selected_pos) {
        // The list is replaced whole. A null list shows no rows, because getItemCount counts it as
        // empty.
        this.epgChannels = epgChannels;
        this.selected_pos = selected_pos;
        // A full refresh is needed: the new list can differ in size and order, and every row's
        // colour depends on the new selected_pos.
        notifyDataSetChanged();
    }

    /**
     * Moves the highlight without rebinding: rebinding the focused row could replace its view
     * and lose the focus, so the shown rows only get their text colour again.
     */
    public void setSelectedPosition(int position) {
        selected_pos = position;
        // With no attached view only the field changes, and rows take the colour when they are
        // next bound.
        if (recyclerView == null) return;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof ChannelViewHolder) {
                // Off-screen rows are not touched here. onBindViewHolder paints them from
                // selected_pos when they scroll into view.
                paint((ChannelViewHolder) holder, holder.getBindingAdapterPosition());
            }
        }
    }

    private void paint(ChannelViewHolder holder, int position) {
        holder.txt_channel.setTextColor(ContextCompat.getColor(context,
                position == selected_pos ? R.color.live_accent : R.color.live_text));
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        EPGChannel channel = epgChannels.get(position);
        String num = channel.getNum();
        // A null number shows as blank rather than as the text "null".
        holder.txt_num.setText(num == null ? "" : num);
        holder.txt_channel.setText(channel.getName());
        paint(holder, position);
        // Both marks are set on every bind, so a recycled row never keeps the previous channel's
        // marks. GONE also frees the space an absent mark would take.
        holder.image_fav.setVisibility(channel.is_favorite() ? View.VISIBLE : View.GONE);
        holder.image_lock.setVisibility(channel.is_locked() ? View.VISIBLE : View.GONE);
        // Restores the focus background on a view rebound while focused, and clears it on a
        // recycled one.
        holder.itemView.setBackgroundResource(holder.itemView.hasFocus() ? R.drawable.live_teim_focus_bg : 0);

        // Logos are decoded at the row's size (LiveArtwork bounds it), so long lists stay light.
        String icon = channel.getStream_icon();
        // A null or empty icon skips Glide and shows the default logo.
        if (icon != null && !icon.isEmpty()) {
            // For example, if LiveArtwork returns 96 by 54 for this view, Glide decodes the logo
            // at that size rather than at the full source size.
            Glide.with(context)
                    .load(icon)
                    .override(LiveArtwork.width(context, holder.image_logo), LiveArtwork.height(context, holder.image_logo))
                    .placeholder(R.drawable.home_logo)
                    .error(R.drawable.home_logo)
                    .into(holder.image_logo);
        } else {
            // Clearing cancels any load still running for the recycled view, so a previous
            // channel's logo cannot arrive after the default is set.
            Glide.with(context).clear(holder.image_logo);
            holder.image_logo.setImageResource(R.drawable.home_logo);
        }

        holder.itemView.setOnClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            if (at == RecyclerView.NO_POSITION) return;
            // A click sends (true, false), with the channel looked up at click time.
            clickFunctionListener.invoke(epgChannels.get(at), at, true, false);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            // Returning false leaves the long press unconsumed when the row no longer has a
            // position.
            if (at == RecyclerView.NO_POSITION) return false;
            clickFunctionListener.invoke(epgChannels.get(at), at, false, true);
            // Returning true consumes the long press, so the click listener does not also fire for
            // the same press.
            return true;
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // The background and the selected state follow focus in both directions. Only gaining
            // focus reaches the callback.
            v.setBackgroundResource(hasFocus ? R.drawable.live_teim_focus_bg : 0);
            holder.txt_channel.setSelected(hasFocus);
            int at = holder.getBindingAdapterPosition();
            if (!hasFocus || at == RecyclerView.NO_POSITION) return;
            // Focus sends (false, false), so the listener can tell it apart from both a click and
            // a long press.
            clickFunctionListener.invoke(epgChannels.get(at), at, false, false);
        });
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so setSelectedPosition can reach the rows on screen.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared on detach, after which setSelectedPosition only stores the position.
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of throwing.
        return epgChannels == null ? 0 : epgChannels.size();
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        final TextView txt_num;
        final ImageView image_logo;
        final TextView txt_channel;
        final ImageView image_fav;
        final ImageView image_lock;

        ChannelViewHolder(View itemView) {
            super(itemView);
            txt_num = itemView.findViewById(R.id.txt_channel_num);
            image_logo = itemView.findViewById(R.id.image_channel_logo);
            txt_channel = itemView.findViewById(R.id.txt_channel);
            image_fav = itemView.findViewById(R.id.image_channel_fav);
            image_lock = itemView.findViewById(R.id.image_channel_lock);
        }
    }
}
