/*
 * Feeds a RecyclerView from the public portals list and reports clicks through the Click
 * interface. onBindViewHolder sets the name, loads a web icon with Glide or shows the home logo,
 * passes the image to PlaylistIconFill, and attaches a click listener that looks the row up again
 * when it fires. portals is public and read directly, so code that changes it must notify the
 * adapter itself.
 */
package com.fenvozo.livestore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cytevan.supreme.PlaylistIconFill;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.models.AppInfoModel;

import java.util.List;

/** Rows of saved playlists (logo and name) for the playlist grid; a click reports the row. */
public class PortalRecyclerAdapter extends RecyclerView.Adapter<PortalRecyclerAdapter.Holder> {
    /** Receives the clicked row and its playlist. */
    public interface Click {
        void onPortal(int position, AppInfoModel.UrlModel portal);
    }

    final Context context;
    /** The playlists shown, in row order. */
    public List<AppInfoModel.UrlModel> portals;
    /**
     * May be null, and then clicks are ignored.
     */
    final Click click;

    public PortalRecyclerAdapter(Context context, List<AppInfoModel.UrlModel> portals, Click click) {
        this.context = context;
        this.portals = portals;
        this.click = click;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        Holder(View row) {
            super(row);
            image = row.findViewById(R.id.image_def);
            name = row.findViewById(R.id.txt_name);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return portals == null ? 0 : portals.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_portal, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AppInfoModel.UrlModel portal = portals.get(position);
        String name = portal == null ? null : portal.getName();
        // A null or empty name shows the fallback text, so no row is left blank.
        holder.name.setText(name == null || name.isEmpty() ? "Playlist" : name);
        String icon = portal == null ? null : portal.getIcon();
        if (icon != null && (icon.startsWith("http://") || icon.startsWith("https://"))) {
            Glide.with(context).load(icon).placeholder(R.drawable.home_logo).error(R.drawable.home_logo).into(holder.image);
        } else {
            // Clearing cancels a load started for this view's previous row, so a late image cannot
            // overwrite the logo set next.
            Glide.with(context).clear(holder.image);
            holder.image.setImageResource(R.drawable.home_logo);
        }
        // Runs after either branch, so it gets the image view whether it holds a loaded icon or
        // the default.
        PlaylistIconFill.apply(holder.image);
        holder.itemView.setOnClickListener(v -> {
            // Reads the position when the click happens, not the bound one, so a row that moved
            // after binding reports its current index. When the position is NO_POSITION, nothing
            // is sent.
            int at = holder.getBindingAdapterPosition();
            if (click != null && at != RecyclerView.NO_POSITION) click.onPortal(at, portals.get(at));
        });
    }
}
