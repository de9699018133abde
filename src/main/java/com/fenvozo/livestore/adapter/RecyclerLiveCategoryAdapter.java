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
import com.cytevan.supreme.LiveMenus;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Category column of the live screen: each row shows the category name and its channel count.
 * The callback gets (category, position, clicked): clicked is true for a click and false when a
 * row gains focus. A long press opens the category menu. selected_position is the open category,
 * drawn in the accent colour.
 */
public class RecyclerLiveCategoryAdapter extends RecyclerView.Adapter<RecyclerLiveCategoryAdapter.CategoryViewHolder> {
    public Context context;
    public List<CategoryModel> categoryModels;
    public boolean is_m3u;
    public int selected_position;
    public PreferenceHelper preferenceHelper;
    public Function3<CategoryModel, Integer, Boolean, Unit> clickFunctionListener;
    private RecyclerView recyclerView;

    /**
     * @param isMovie unused: the live list holds channel categories only (the live screen passes
     *                false).
     */
    public RecyclerLiveCategoryAdapter(Context context, List<CategoryModel> categoryModels, boolean is_m3u, boolean isMovie,
                                       int selected_position, Function3<CategoryModel, Integer, Boolean, Unit> clickFunctionListener) {
        this.context = context;
        this.categoryModels = categoryModels;
        this.is_m3u = is_m3u;
        this.selected_position = selected_position;
        this.clickFunctionListener = clickFunctionListener;
        this.preferenceHelper = new PreferenceHelper(context);
    }

    /** Moves the highlight to the given row. */
    public void setCategoryPosition(int position) {
        highlight(position);
    }

    /**
     * Moves the highlight without rebinding: rebinding the focused row could replace its view
     * and lose the focus, so the shown rows only get their text colour again.
     */
    private void highlight(int position) {
        selected_position = position;
        if (recyclerView == null) return;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof CategoryViewHolder) {
                paint((CategoryViewHolder) holder, holder.getBindingAdapterPosition());
            }
        }
    }

    private void paint(CategoryViewHolder holder, int position) {
        holder.txt_category.setTextColor(ContextCompat.getColor(context,
                position == selected_position ? R.color.live_accent : R.color.live_text));
    }

    public void setCategoryModels(List<CategoryModel> categoryModels) {
        this.categoryModels = categoryModels;
        notifyDataSetChanged();
    }

    /** Highlights the row and opens it as if it had been clicked. */
    public void selectAndOpen(int position) {
        if (categoryModels == null || position < 0 || position >= categoryModels.size()) return;
        setCategoryPosition(position);
        clickFunctionListener.invoke(categoryModels.get(position), position, true);
    }

    /**
     * Hides a category from the live list: its id joins the saved invisible live categories (the
     * list Constants.getLiveGroupModels leaves out), and the row is removed. When the open
     * category is removed, the row that takes its place is opened.
     */
    public void hideCategory(int position, CategoryModel model) {
        if (categoryModels == null || position < 0 || position >= categoryModels.size()) return;
        List<String> invisible = new ArrayList<>(preferenceHelper.getSharedPreferenceInvisibleLiveCategories());
        if (!invisible.contains(model.getId())) invisible.add(model.getId());
        preferenceHelper.setSharedPreferenceInvisibleLiveCategories(invisible);
        categoryModels.remove(position);
        notifyItemRemoved(position);
        if (position < selected_position) {
            selected_position--;
            clickFunctionListener.invoke(categoryModels.get(selected_position), selected_position, false);
        } else if (position == selected_position) {
            highlight(Math.min(position, categoryModels.size() - 1));
            clickFunctionListener.invoke(categoryModels.get(selected_position), selected_position, true);
        }
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryModel model = categoryModels.get(position);
        holder.txt_category.setText(model.getName());
        paint(holder, position);
        // Row 0 opens the add-group screen and has nothing to count.
        if (position == 0) holder.txt_count.setText("");
        else holder.txt_count.setText(String.valueOf(CategoryCounts.count(this, model, position)));
        holder.itemView.setBackgroundResource(holder.itemView.hasFocus() ? R.drawable.live_teim_focus_bg : 0);

        holder.itemView.setOnClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            if (at == RecyclerView.NO_POSITION) return;
            if (at != 0) highlight(at);
            clickFunctionListener.invoke(categoryModels.get(at), at, true);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            return at != RecyclerView.NO_POSITION && LiveMenus.category(this, at);
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackgroundResource(hasFocus ? R.drawable.live_teim_focus_bg : 0);
            holder.txt_category.setSelected(hasFocus);
            int at = holder.getBindingAdapterPosition();
            if (!hasFocus || at == RecyclerView.NO_POSITION) return;
            // Row 0 acts on a click only, so focus on it keeps the highlight where it is.
            if (at != 0) highlight(at);
            clickFunctionListener.invoke(categoryModels.get(at), at, false);
        });
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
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
