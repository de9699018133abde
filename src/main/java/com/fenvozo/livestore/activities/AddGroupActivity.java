package com.fenvozo.livestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cytevan.supreme.DialogStyle;
import com.cytevan.supreme.VoiceInput;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.helper.CategorySyncHelper;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's live channel groups, opened by LiveActivity for a result (the Add group row and the
 * channel menu's Manage groups). A group is created from the name field, and renamed or deleted
 * from its row. The groups are kept as LiveActivity and the loaders read them: their names in
 * MyGroupCategory, their channel names in MyGroupChannels(name), and rows with ids 6000, 7000, …
 * after the five fixed rows of the saved live category list. After any change the result is
 * RESULT_OK with is_changed "add_group", so the live screen reloads its categories.
 */
public class AddGroupActivity extends AppCompatActivity {
    public EditText et_group;
    public Button btn_add;
    public TextView txt_title, txt_empty;
    public LinearLayout ly_groups;
    public PreferenceHelper preferenceHelper;
    public WordModels wordModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        Utils.FullScreenCall(this);
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        txt_title = findViewById(R.id.txt_title);
        txt_empty = findViewById(R.id.txt_empty);
        et_group = findViewById(R.id.et_group);
        btn_add = findViewById(R.id.btn_add);
        ly_groups = findViewById(R.id.ly_groups);
        txt_title.setText(wordModels.getAdd_group());
        btn_add.setText(wordModels.getAdd_group());
        btn_add.setOnClickListener(v -> addGroup());
        showGroups();
    }

    private void showGroups() {
        ly_groups.removeAllViews();
        List<String> groups = preferenceHelper.getSharedPreferenceMyGroupCategory();
        for (String group : groups) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_group, ly_groups, false);
            ((TextView) row.findViewById(R.id.txt_group_name)).setText(group);
            row.findViewById(R.id.btn_rename).setOnClickListener(v -> showRenameDialog(group));
            row.findViewById(R.id.btn_delete).setOnClickListener(v -> showDeleteDialog(group));
            ly_groups.addView(row);
        }
        txt_empty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A new group goes last; an empty name or one a group already has is refused. */
    private void addGroup() {
        String name = et_group.getText().toString().trim();
        List<String> groups = new ArrayList<>(preferenceHelper.getSharedPreferenceMyGroupCategory());
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.group_enter_name, Toast.LENGTH_SHORT).show();
        } else if (groups.contains(name)) {
            Toast.makeText(this, R.string.group_exists, Toast.LENGTH_SHORT).show();
        } else {
            groups.add(name);
            saveGroups(groups);
            et_group.setText("");
        }
    }

    /**
     * CategorySyncHelper renames the group in both saved lists and moves its channels to the new
     * name; its refusals (empty, taken) are shown as they come.
     */
    private void showRenameDialog(String group) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(group);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.group_rename)
                .setView(input)
                .setPositiveButton(R.string.group_save, (d, which) -> {
                    try {
                        CategorySyncHelper.renameStoredCategory(this, 0, savedGroupRow(group), input.getText().toString());
                        changed();
                    } catch (IllegalArgumentException refused) {
                        Toast.makeText(this, refused.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogStyle.show(dialog);
    }

    private void showDeleteDialog(String group) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.group_delete_confirm, group))
                .setPositiveButton(R.string.group_delete, (d, which) -> {
                    List<String> groups = new ArrayList<>(preferenceHelper.getSharedPreferenceMyGroupCategory());
                    groups.remove(group);
                    preferenceHelper.setSharedPreferenceMyGroupChannels(group, new ArrayList<>());
                    saveGroups(groups);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogStyle.show(dialog);
    }

    /** The group's row in the saved live category list, as the rename helper matches it. */
    private CategoryModel savedGroupRow(String group) {
        for (CategoryModel category : preferenceHelper.getSharedLiveCategoryModels()) {
            if (isGroupRow(category, preferenceHelper.getSharedPreferenceMyGroupCategory()) && category.getName().equals(group)) return category;
        }
        return new CategoryModel(String.valueOf(6000 + 1000 * preferenceHelper.getSharedPreferenceMyGroupCategory().indexOf(group)), group);
    }

    /**
     * Saves the names and rebuilds the group rows of the saved category list: the old ones are
     * dropped and the groups put back after the five fixed rows with ids 6000, 7000, …, as
     * BaseActivity numbers them on a load.
     */
    private void saveGroups(List<String> groups) {
        List<String> old = preferenceHelper.getSharedPreferenceMyGroupCategory();
        List<CategoryModel> categories = new ArrayList<>();
        for (CategoryModel category : preferenceHelper.getSharedLiveCategoryModels()) {
            if (!isGroupRow(category, old)) categories.add(category);
        }
        int at = Math.min(5, categories.size());
        for (int i = 0; i < groups.size(); i++) categories.add(at + i, new CategoryModel(String.valueOf(6000 + 1000 * i), groups.get(i)));
        preferenceHelper.setSharedPreferenceMyGroupCategory(groups);
        preferenceHelper.setSharedPreferenceLiveCategory(categories);
        changed();
    }

    /** A row with a group id (6000, 7000, …) whose name is one of the groups. */
    private static boolean isGroupRow(CategoryModel category, List<String> groups) {
        try {
            int id = Integer.parseInt(category.getId());
            return id >= 6000 && id % 1000 == 0 && groups.contains(category.getName());
        } catch (NumberFormatException notGroup) {
            return false;
        }
    }

    private void changed() {
        setResult(RESULT_OK, new Intent().putExtra("is_changed", "add_group"));
        showGroups();
    }

    /** The inline keyboard's Voice key hands the spoken text back here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (VoiceInput.result(this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }
}
