package com.fenvozo.livestore.dlgfragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.leanback.widget.VerticalGridView;

import com.cytevan.supreme.DialogStyle;
import com.fenvozo.livestore.adapter.RecyclerLiveChannelAdapter;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;

import java.util.List;

/**
 * Channel search inside one live category: a text field over the category's channels, filtered by
 * name as the user types. Choosing a channel closes the dialog and hands the channel to the
 * listener.
 */
public class LiveSearchDlgFragment extends DialogFragment {
    private static final String CATEGORY_ID = "category_id";
    private static final String CATEGORY_NAME = "category_name";
    private static final String IS_M3U = "is_m3u";
    private static final String LIVE_ORDER = "live_order";

    /** Receives the channel the user chose. */
    public interface SelectCurrentChannelListener {
        void onSelectCurrentChannel(EPGChannel channel);
    }

    private SelectCurrentChannelListener selectCurrentChannelListener;
    private RecyclerLiveChannelAdapter channelAdapter;
    private EditText et_search;

    /**
     * @param context     the live screen; its stored channel order is used for the results
     * @param category    the category searched (fixed rows, user groups and server categories alike)
     * @param categoryPos unused: the category alone names the channels searched (a user group by
     *                    its id and name)
     * @param isM3U       whether the playlist is M3U, as the channel queries need
     */
    public static LiveSearchDlgFragment newInstance(Context context, CategoryModel category, int categoryPos, boolean isM3U) {
        LiveSearchDlgFragment fragment = new LiveSearchDlgFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, category.getId());
        args.putString(CATEGORY_NAME, category.getName());
        args.putBoolean(IS_M3U, isM3U);
        args.putInt(LIVE_ORDER, new PreferenceHelper(context).getSharedPreferenceLiveOrder());
        fragment.setArguments(args);
        return fragment;
    }

    public void setSelectCurrentChannelListener(SelectCurrentChannelListener selectCurrentChannelListener) {
        this.selectCurrentChannelListener = selectCurrentChannelListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        float density = getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * density);
        content.setPadding(padding, padding / 2, padding, 0);

        et_search = new EditText(context);
        et_search.setSingleLine(true);
        et_search.setInputType(InputType.TYPE_CLASS_TEXT);
        et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        et_search.setHint(GetSharedInfo.getWordModel(context).getSearch());
        content.addView(et_search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        VerticalGridView results = new VerticalGridView(context);
        results.setNumColumns(1);
        channelAdapter = new RecyclerLiveChannelAdapter(context, search(""), -1, (channel, position, clicked, longClicked) -> {
            if (clicked) onChannelChosen(channel);
            return null;
        });
        results.setAdapter(channelAdapter);
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        resultParams.topMargin = Math.round(8 * density);
        content.addView(results, resultParams);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                channelAdapter.updateData(search(s.toString()), -1);
                results.setSelectedPosition(0);
            }
        });

        Bundle args = requireArguments();
        return new AlertDialog.Builder(context)
                .setTitle(GetSharedInfo.getWordModel(context).getSearch() + " \u2022 " + args.getString(CATEGORY_NAME, ""))
                .setView(content)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            // Wide and tall enough for a page of channel rows on a TV screen.
            window.setLayout(Math.round(getResources().getDisplayMetrics().widthPixels * 0.5f),
                    Math.round(getResources().getDisplayMetrics().heightPixels * 0.8f));
        }
        DialogStyle.fragment(this);
        et_search.requestFocus();
    }

    /** The category's channels whose name contains the text (all of them for empty text). */
    private List<EPGChannel> search(String text) {
        Bundle args = requireArguments();
        CategoryModel category = new CategoryModel(args.getString(CATEGORY_ID), args.getString(CATEGORY_NAME));
        return RealmController.with().getLiveChannelsByCategory(category, text, args.getBoolean(IS_M3U), args.getInt(LIVE_ORDER));
    }

    private void onChannelChosen(EPGChannel channel) {
        dismiss();
        if (selectCurrentChannelListener != null) selectCurrentChannelListener.onSelectCurrentChannel(channel);
    }
}
