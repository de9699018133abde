/*
 * Binds category rows to a RecyclerView and keeps one row highlighted. onBindViewHolder sets each
 * row's visible name, colour, count and background. It also wires click and focus listeners, and
 * both call clickFunctionListener with the row's current position. setCategoryPosition changes the
 * highlight by repainting only the attached rows, which needs the RecyclerView reference held
 * between onAttachedToRecyclerView and onDetachedFromRecyclerView. Rows bound later pick up
 * selected_position in paint.
 */
package com.fenvozo.livestore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevan.supreme.CategoryCounts;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.models.CategoryModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Category column of the movie and series screens: each row shows the category name and how
 * many movies (is_movie) or series it holds. The callback gets (category, position, clicked):
 * clicked is true for a click and false when a row gains focus. selected_position is the open
 * category, drawn in the accent colour.
 */
public class RecyclerCategoryAdapter extends RecyclerView.Adapter<RecyclerCategoryAdapter.CategoryViewHolder> {
    public Context context;
    public List<CategoryModel> categoryModels;
    /**
     * Neither is_m3u nor is_movie is read in this class. The adapter itself is what gets passed to
     * CategoryCounts.count.
     */
    public boolean is_m3u;
    public boolean is_movie;
    public int selected_position;
    public Function3<CategoryModel, Integer, Boolean, Unit> clickFunctionListener;
    /**
     * Set only while the adapter is attached and null otherwise. When it is null,
     * setCategoryPosition only records the position.
     */
    private RecyclerView recyclerView;

    public RecyclerCategoryAdapter(Context context, List<CategoryModel> categoryModels, boolean is_m3u, boolean is_movie,
                                   int selected_position, Function3<CategoryModel, Integer, Boolean, Unit> clickFunctionListener) {
        this.context = context;
        this.categoryModels = categoryModels;
        this.is_m3u = is_m3u;
        this.is_movie = is_movie;
        this.selected_position = selected_position;
        this.clickFunctionListener = clickFunctionListener;
    }

    /**
     * Moves the highlight to the given row without rebinding, so the focused row keeps its view
     * and its focus: the shown rows only get their text colour again.
     */
    public void setCategoryPosition(int position) {
        selected_position = position;
        // With no attached view there is nothing to repaint. The stored position still applies at
        // the next bind.
        if (recyclerView == null) return;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            // Each visible holder is compared against its current adapter position. Rows off
            // screen get their colour when they are next bound.
            if (holder instanceof CategoryViewHolder) paint((CategoryViewHolder) holder, holder.getBindingAdapterPosition());
        }
    }

    private void paint(CategoryViewHolder holder, int position) {
        // The selected row gets the accent colour and every other row gets the normal text colour.
        // Every bind and every repaint sets one of the two, so a recycled view never keeps a stale
        // highlight.
        holder.txt_category.setTextColor(ContextCompat.getColor(context,
                position == selected_position ? R.color.live_accent : R.color.live_text));
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryModel model = categoryModels.get(position);
        // M3U categories are named "<millis>!@#%<group>"; the group is what shows.
        String name = model.getName();
        // Example: "123!@#%News" has the marker at index 3, so substring(7) gives "News". A name
        // without the marker makes indexOf return -1, so the whole name shows.
        holder.txt_category.setText(name.substring(name.indexOf("!@#%") < 0 ? 0 : name.indexOf("!@#%") + 4));
        paint(holder, position);
        holder.txt_count.setText(String.valueOf(CategoryCounts.count(this, model, position)));
        // Restores the focus background on a view rebound while focused, and clears it on a
        // recycled one.
        holder.itemView.setBackgroundResource(holder.itemView.hasFocus() ? R.drawable.live_teim_focus_bg : 0);
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            if (at == RecyclerView.NO_POSITION) return;
            // Looks up the model when the click happens, so the callback gets the row's current
            // item even if the list shifted after binding.
            clickFunctionListener.invoke(categoryModels.get(at), at, true);
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackgroundResource(hasFocus ? R.drawable.live_teim_focus_bg : 0);
            holder.txt_category.setSelected(hasFocus);
            int at = holder.getBindingAdapterPosition();
            // Gaining focus also reports the row, with false, so the listener hears about each row
            // the focus lands on. Losing focus only resets the look.
            if (hasFocus && at != RecyclerView.NO_POSITION) clickFunctionListener.invoke(categoryModels.get(at), at, false);
        });
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so setCategoryPosition can reach the rows on screen.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared on detach so the adapter does not hold a view it no longer drives.
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return categoryModels == null ? 0 : categoryModels.size();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        final TextView txt_category;
        final TextView txt_count;

        CategoryViewHolder(View itemView) {
            super(itemView);
            txt_category = itemView.findViewById(R.id.txt_category);
            txt_count = itemView.findViewById(R.id.txt_category_count);
        }
    }
}
