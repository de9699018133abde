/*
 * Binds a list of programmes to RecyclerView rows. The constructor or setEpgList stores the list,
 * getItemCount sizes the view from it, and onBindViewHolder fills each row's time and title from
 * the item at that position. Both entry points swap a null list for an empty one, so counting and
 * binding never see null.
 */
package com.fenvozo.livestore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.models.CatchUpEpg;
import com.fenvozo.livestore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Short EPG under the live preview: start time and title of each programme. Titles arrive base64
 * encoded and start times in the server's clock ("yyyy-MM-dd HH:mm:ss"), shifted by
 * LTVApp.SERVER_OFFSET and shown in the user's time format. The rows take no focus.
 */
public class EpgRecyclerAdapter extends RecyclerView.Adapter<EpgRecyclerAdapter.EpgViewHolder> {
    private final Context context;
    /**
     * Never null after construction. setEpgList replaces the whole list rather than editing it in
     * place.
     */
    private List<CatchUpEpg> epgList;

    public EpgRecyclerAdapter(Context context, List<CatchUpEpg> epgList) {
        this.context = context;
        this.epgList = epgList == null ? new ArrayList<>() : epgList;
    }

    public void setEpgList(List<CatchUpEpg> epgList) {
        this.epgList = epgList == null ? new ArrayList<>() : epgList;
        // A full refresh is needed because the new list can differ from the old one in length and
        // order.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EpgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EpgViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_epg, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EpgViewHolder holder, int position) {
        CatchUpEpg epg = epgList.get(position);
        String start = epg.getStart();
        // A missing start clears the time text, so a recycled row does not keep the previous
        // programme's time.
        if (start == null || start.isEmpty()) {
            holder.txt_time.setText("");
        } else {
            // Parses start to epoch milliseconds and adds the offset to them. For example, an
            // offset of 3600000 turns a start at 10:00:00 into 11:00:00 before it is formatted.
            long time = Utils.getDateFromString("yyyy-MM-dd HH:mm:ss", start).getTime() + LTVApp.SERVER_OFFSET;
            holder.txt_time.setText(Utils.getDateFromMillisecond(GetSharedInfo.getCurrentTimeFormat(context), time));
        }
        // The title is decoded on every bind and is not cached.
        holder.txt_title.setText(Utils.decode64String(epg.getTitle()));
    }

    @Override
    public int getItemCount() {
        return epgList.size();
    }

    public static class EpgViewHolder extends RecyclerView.ViewHolder {
        final TextView txt_time;
        final TextView txt_title;

        EpgViewHolder(View itemView) {
            super(itemView);
            txt_time = itemView.findViewById(R.id.txt_epg_time);
            txt_title = itemView.findViewById(R.id.txt_epg_title);
        }
    }
}
