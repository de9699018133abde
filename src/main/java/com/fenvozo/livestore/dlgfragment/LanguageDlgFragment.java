package com.fenvozo.livestore.dlgfragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cytevan.supreme.DialogStyle;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.models.LanguageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Language choice dialog: one row per language given to newInstance, the saved one checked.
 * Picking a row closes the dialog and reports the row's position in that list.
 */
public class LanguageDlgFragment extends DialogFragment {
    private static final String NAMES = "names";
    private static final String SELECTED = "selected";

    /** Receives the position of the language the user picked. */
    public interface ItemPositionListener {
        void onItemPosition(int position);
    }

    private ItemPositionListener itemPositionListener;

    /** @param selectedCode the saved language code; its row starts checked (none when absent) */
    public static LanguageDlgFragment newInstance(List<LanguageModel> languages, String selectedCode) {
        ArrayList<String> names = new ArrayList<>();
        int selected = -1;
        for (LanguageModel language : languages) {
            if (language.getCode() != null && language.getCode().equalsIgnoreCase(selectedCode)) selected = names.size();
            names.add(language.getName() == null ? language.getCode() : language.getName());
        }
        LanguageDlgFragment fragment = new LanguageDlgFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(NAMES, names);
        args.putInt(SELECTED, selected);
        fragment.setArguments(args);
        return fragment;
    }

    public void setItemPositionListener(ItemPositionListener itemPositionListener) {
        this.itemPositionListener = itemPositionListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ArrayList<String> names = args.getStringArrayList(NAMES);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.setting_language)
                .setSingleChoiceItems(names.toArray(new String[0]), args.getInt(SELECTED), (dialog, which) -> {
                    dismiss();
                    if (itemPositionListener != null) itemPositionListener.onItemPosition(which);
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogStyle.fragment(this);
    }
}
