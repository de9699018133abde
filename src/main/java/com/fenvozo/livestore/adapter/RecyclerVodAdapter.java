/*
 * Binds a list of movie or series items to poster cards in a RecyclerView: each card shows the
 * item's name, its poster image and a favourite mark, and passes the item to the search-context
 * binder. onCreateViewHolder inflates a card and caches its views in VodViewHolder;
 * onBindViewHolder fills the card and installs its listeners. The list reference is shared with
 * the click handlers, which read it at click time, so updateData swaps the list that both binding
 * and clicks use.
 */
package com.fenvozo.livestore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevan.supreme.SearchCardText;
import com.cytevan.supreme.SearchResultContext;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.fenvozo.livestore.utils.ImageLoaderJava;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Poster grid of the movie and series screens (MovieModel or SeriesModel items): poster, title and
 * a favourite mark. While the screen's search field has text, SearchResultContext adds the
 * item's category and place to the title. The callback gets (item, position, longClicked).
 */
public class RecyclerVodAdapter<T> extends RecyclerView.Adapter<RecyclerVodAdapter.VodViewHolder> {
    public Context context;
    public List<T> models;
    public Function3<T, Integer, Boolean, Unit> clickFunctionListener;

    public RecyclerVodAdapter(Context context, List<T> models, Function3<T, Integer, Boolean, Unit> clickFunctionListener) {
        this.context = context;
        this.models = models;
        this.clickFunctionListener = clickFunctionListener;
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every card; the new list is
     * what later clicks index into.
     */
    public void updateData(List<T> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VodViewHolder(LayoutInflater.from(context).inflate(R.layout.item_vod_poster, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VodViewHolder holder, int position) {
        T model = models.get(position);
        String name, poster;
        boolean favourite;
        // Any item that is not a MovieModel is cast to SeriesModel.
        if (model instanceof MovieModel) {
            MovieModel movie = (MovieModel) model;
            name = movie.getName();
            poster = movie.getStream_icon();
            favourite = movie.is_favorite();
        } else {
            SeriesModel series = (SeriesModel) model;
            name = series.getName();
            // Xtream series carry their poster as cover, M3U series the first episode's logo.
            poster = series.getCover() == null || series.getCover().isEmpty() ? series.getStream_icon() : series.getCover();
            favourite = series.is_favorite();
        }
        holder.txt_name.setText(name);
        SearchResultContext.bind(this, holder, model);
        holder.image_fav.setVisibility(favourite ? View.VISIBLE : View.GONE);
        ImageLoaderJava.imageLoaderUrlWithPlaceHolder(context, holder.image_poster, poster, R.drawable.poster_placeholder);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured from bind, because inserts
            // or removals can shift the card after binding; NO_POSITION (for example, while a card
            // is being removed) skips the callback.
            int at = holder.getBindingAdapterPosition();
            if (at != RecyclerView.NO_POSITION) clickFunctionListener.invoke(models.get(at), at, false);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            if (at != RecyclerView.NO_POSITION) clickFunctionListener.invoke(models.get(at), at, true);
            // Returning true consumes the long press, so a plain click does not also fire.
            return true;
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // A resource id of 0 removes the focus background.
            v.setBackgroundResource(hasFocus ? R.drawable.live_teim_focus_bg : 0);
            holder.txt_name.setSelected(hasFocus);
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty grid instead of failing.
        return models == null ? 0 : models.size();
    }

    /**
     * Looks up the three child views once per inflated card, so rebinding a recycled card does no
     * view search.
     */
    public static class VodViewHolder extends RecyclerView.ViewHolder {
        final ImageView image_poster;
        final ImageView image_fav;
        final SearchCardText txt_name;

        VodViewHolder(View itemView) {
            super(itemView);
            image_poster = itemView.findViewById(R.id.image_poster);
            image_fav = itemView.findViewById(R.id.image_fav);
            txt_name = itemView.findViewById(R.id.txt_name);
        }
    }
}
