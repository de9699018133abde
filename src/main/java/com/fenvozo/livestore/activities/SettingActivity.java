/*
 * Builds the settings page's item list and opens an editor for whichever item position the page
 * hands back; each editor reads the current value from PreferenceHelper (or GetSharedInfo) and
 * writes the user's pick back. onCreate fills settingLists and only then lets SettingsLayouts draw
 * the page. Clicks return through the onSettingClick lambda to openSetting, which switches on the
 * position. Most settings go through choose, a single-choice dialog that maps a label index to a
 * value array. Language, PIN, hidden categories, home theme and add-ons each have their own flow,
 * and hiding categories also rebuilds the section's group list through Constants.
 */
package com.fenvozo.livestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cytevan.supreme.DialogStyle;
import com.cytevan.supreme.LocalLanguages;
import com.cytevan.supreme.SettingsLayouts;
import com.cytevan.supreme.StremioActivity;
import com.cytevan.supreme.ThemeKit;
import com.cytevan.supreme.VoiceInput;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.apps.LanguageOrEpisodesCallback;
import com.fenvozo.livestore.dlgfragment.LanguageDlgFragment;
import com.fenvozo.livestore.dlgfragment.LockDlgFragment;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.LanguageModel;
import com.fenvozo.livestore.models.SettingModel;
import com.fenvozo.livestore.models.WordModels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Settings screen, opened from Home's Settings tile. Each item edits one setting that the other
 * screens read. SettingsLayouts draws the page from settingLists, leaves positions 2, 11, 15, 19
 * and 20 off (no item uses them), handles 8 (clear channel history) and 13 (App player) itself
 * and hands every other item to the first lambda of onCreate.
 */
public class SettingActivity extends AppCompatActivity {
    /** The fixed rows of the category lists; they are not the playlist's own categories. */
    private static final List<String> FIXED_CATEGORIES = Arrays.asList("add_group", "resume_id", "all_id", "fav_id", "lock_id");
    // Values of the choices, in the order of their labels in values_settings.xml.
    private static final String[] STREAM_FORMATS = {"ts", "m3u8"};
    private static final String[] TIME_FORMATS = {"hh:mm a", "HH:mm"};
    /**
     * Boxed, like the other value arrays, so each fits the generic T[] of choose; a primitive
     * int[] or boolean[] could not be passed there, and indexOf compares by equals.
     */
    private static final Integer[] UPDATE_PERIODS = {1, 2, 3, 6};
    private static final Boolean[] SUBTITLES = {true, false};
    private static final Integer[] SUBTITLE_SIZES = {8, 10, 12, 14, 16, 20};
    private static final String[] SUBTITLE_COLORS = {"#FFFFFF", "#FFFF00", "#00FF00", "#00FFFF", "#FF0000", "#000000"};
    private static final String[] SUBTITLE_BACKGROUNDS = {"#00000000", "#80000000", "#000000", "#FFFFFF"};

    /**
     * Package-private and filled in onCreate before SettingsLayouts.apply reads it; each entry
     * carries the position openSetting will receive.
     */
    List<SettingModel> settingLists;
    private PreferenceHelper preferenceHelper;
    private WordModels wordModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must stay the class's first lambda: javac names it lambda$onCreate$0, the method
        // SettingsLayouts calls with (item, position, true) for the items it does not handle.
        Function3<SettingModel, Integer, Boolean, Unit> onSettingClick = (item, position, isClicked) -> {
            // Calls with isClicked false do nothing here; only a real click opens an editor.
            if (isClicked) openSetting(position);
            // The Unit result is not used by this code, so null satisfies the Function3 signature.
            return null;
        };
        // The lambda above only reads these fields when a click arrives, which is after onCreate
        // has set them, so declaring it first is harmless.
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        settingLists = new ArrayList<>();
        item(0, R.drawable.ic_setting_language, R.string.setting_language);
        item(1, R.drawable.ic_setting_pin, R.string.setting_parental_pin);
        item(3, R.drawable.ic_setting_stream, R.string.setting_stream_format);
        item(4, R.drawable.ic_setting_time, R.string.setting_time_format);
        item(5, R.drawable.ic_setting_update, R.string.setting_update_period);
        item(6, R.drawable.ic_setting_hide, R.string.setting_hide_live);
        item(7, R.drawable.ic_setting_hide, R.string.setting_hide_movies);
        item(8, R.drawable.ic_setting_history, R.string.setting_clear_history);
        item(9, R.drawable.ic_setting_hide, R.string.setting_hide_series);
        item(10, R.drawable.ic_setting_subtitle, R.string.setting_subtitles);
        item(12, R.drawable.ic_setting_subtitle, R.string.setting_subtitle_size);
        item(13, R.drawable.ic_setting_player, R.string.setting_app_player);
        item(14, R.drawable.ic_setting_subtitle, R.string.setting_subtitle_color);
        item(16, R.drawable.ic_setting_subtitle, R.string.setting_subtitle_background);
        item(17, R.drawable.ic_setting_theme, R.string.setting_home_theme);
        item(18, R.drawable.ic_setting_addons, R.string.setting_addons);
        item(21, R.drawable.ic_setting_addons, R.string.setting_subtitle_addons);
        // Must run after every item call, or the page is drawn from a partial list.
        SettingsLayouts.apply(this);
    }

    /**
     * position is the number openSetting switches on, not the index in settingLists: item(12, ...)
     * is the eleventh entry added, yet a click on it opens case 12.
     */
    private void item(int position, int image, int name) {
        settingLists.add(new SettingModel(position, image, getString(name)));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // SettingsLayouts sees every key first; the default dispatch runs only when it returns
        // false.
        return SettingsLayouts.handleKey(this, event) || super.dispatchKeyEvent(event);
    }

    /** Opens the editor of the item at this position. */
    void openSetting(int position) {
        // Positions with no case here (8 and 13, which SettingsLayouts handles, and the unused
        // ones) fall through and do nothing.
        switch (position) {
            case 0: showLanguages(); break;
            case 1: changeParentPassword(); break;
            case 3: choose(R.string.setting_stream_format, R.array.setting_stream_format_labels, STREAM_FORMATS,
                    preferenceHelper.getSharedPreferenceLiveStreamFormat(), preferenceHelper::setSharedPreferenceLiveStreamFormat); break;
            case 4: choose(R.string.setting_time_format, R.array.setting_time_format_labels, TIME_FORMATS,
                    GetSharedInfo.getCurrentTimeFormat(this), preferenceHelper::setSharedPreferenceTimeFormat); break;
            case 5: choose(R.string.setting_update_period, R.array.setting_update_period_labels, UPDATE_PERIODS,
                    preferenceHelper.getSharedPreferenceUpdatePeriod(), preferenceHelper::setSharedPreferenceUpdatePeriod); break;
            case 6: case 7: case 9: hideCategories(position); break;
            case 10: choose(R.string.setting_subtitles, R.array.setting_subtitles_labels, SUBTITLES,
                    preferenceHelper.getSharedPreferenceSubtitleEnable(), preferenceHelper::setSharedPreferenceSubtitleEnable); break;
            case 12: choose(R.string.setting_subtitle_size, R.array.setting_subtitle_size_labels, SUBTITLE_SIZES,
                    preferenceHelper.getSharedPreferenceSubtitleSize(), preferenceHelper::setSharedPreferenceSubtitleSize); break;
            case 14: choose(R.string.setting_subtitle_color, R.array.setting_subtitle_color_labels, SUBTITLE_COLORS,
                    preferenceHelper.getSharedPreferenceSubtitleColor(), preferenceHelper::setSharedPreferenceSubtitleColor); break;
            case 16: choose(R.string.setting_subtitle_background, R.array.setting_subtitle_background_labels, SUBTITLE_BACKGROUNDS,
                    preferenceHelper.getSharedPreferenceSubtitleBgColor(), preferenceHelper::setSharedPreferenceSubtitleBgColor); break;
            // The themes Home draws (HomeLayouts), saved as PREF supreme_home_theme.
            case 17:
                // which is the index of the picked name in ThemeKit.HOME_NAMES and is stored as it
                // is, e.g. the second name saves 1; it is written straight to the PREF file rather
                // than through PreferenceHelper.
                DialogStyle.show(new AlertDialog.Builder(this).setTitle(R.string.setting_home_theme)
                        .setItems(ThemeKit.HOME_NAMES, (dialog, which) -> getSharedPreferences("PREF", MODE_PRIVATE)
                                .edit().putInt("supreme_home_theme", which).apply()).create());
                break;
            // StremioActivity opens its add-on manager for addonManagement false, its subtitle
            // add-on manager for true.
            case 18: startActivity(new Intent(this, StremioActivity.class).putExtra("addonManagement", false)); break;
            case 21: startActivity(new Intent(this, StremioActivity.class).putExtra("addonManagement", true)); break;
        }
    }

    /** A single-choice list of the labels; picking one saves its value (the saved value starts checked). */
    private <T> void choose(int title, int labels, T[] values, T current, Consumer<T> save) {
        // The checked row is found by equals: with current "m3u8" in STREAM_FORMATS, row 1 starts
        // checked, and a saved value missing from values gives -1, so no row is checked. A pick
        // saves values[which], so each labels array must list its entries in the same order and
        // number as values, or the wrong value is saved or the index runs past the end.
        DialogStyle.show(new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(getResources().getStringArray(labels), Arrays.asList(values).indexOf(current), (dialog, which) -> {
                    save.accept(values[which]);
                    dialog.dismiss();
                }).create());
    }

    /** The panel's languages and the built-in ones; the pick comes back to onLanguagePicked. */
    private void showLanguages() {
        // With no stored app info, an empty model is used so LocalLanguages can still add the
        // built-in languages.
        AppInfoModel app = preferenceHelper.getSharedPreferenceAppInfo();
        if (app == null) app = new AppInfoModel();
        LocalLanguages.attach(app);
        List<LanguageModel> languages = app.getLanguageModels();
        LanguageDlgFragment dialog = LanguageDlgFragment.newInstance(languages, preferenceHelper.getSharedPreferenceLanguageCode());
        // The same list the dialog shows goes to the callback, so the position it reports indexes
        // into exactly those languages.
        dialog.setItemPositionListener(new LanguageOrEpisodesCallback(this, languages, 0));
        dialog.show(getSupportFragmentManager(), "fragment_language");
    }

    /** Saves the language picked at position in the list shown, then redraws in it. */
    public void onLanguagePicked(List<LanguageModel> languages, int position) {
        // A position outside the list, such as -1, saves nothing and keeps the current language.
        if (position < 0 || position >= languages.size()) return;
        new PreferenceHelper(this).setSharedPreferenceLanguageCode(languages.get(position).getCode());
        // recreate runs onCreate again, so every item title is rebuilt with getString.
        recreate();
    }

    /** The current PIN first, then the new one. */
    private void changeParentPassword() {
        // The dialog is given the saved PIN to compare against; only OnPinCorrect leads on to
        // entering a new one.
        LockDlgFragment check = LockDlgFragment.newInstance(preferenceHelper.getSharedPreferenceParentPassword());
        check.setOnPinEventListener(new LockDlgFragment.OnPinEventListener() {
            @Override public void OnPinCorrect() { askNewParentPassword(); }
            @Override public void OnPinIncorrect() { Toast.makeText(SettingActivity.this, wordModels.getPin_incorrect(), Toast.LENGTH_SHORT).show(); }
            @Override public void OnPutPinCode() { Toast.makeText(SettingActivity.this, wordModels.getPut_pin_code(), Toast.LENGTH_SHORT).show(); }
        });
        check.show(getSupportFragmentManager(), "fragment_lock");
    }

    private void askNewParentPassword() {
        EditText pin = new EditText(this);
        // Digits only, and masked as they are typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setSingleLine(true);
        DialogStyle.show(new AlertDialog.Builder(this).setTitle(R.string.setting_new_pin).setView(pin)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.setting_save, (dialog, which) -> {
                    // Surrounding spaces are trimmed, so an all-space entry counts as empty and is
                    // refused with a toast; the dialog still closes, so changing the PIN starts
                    // again from the current-PIN check.
                    String value = pin.getText().toString().trim();
                    if (value.isEmpty()) {
                        Toast.makeText(this, wordModels.getPut_pin_code(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    preferenceHelper.setSharedPreferenceParentPassword(value);
                    Toast.makeText(this, R.string.setting_pin_changed, Toast.LENGTH_SHORT).show();
                }).create());
    }

    /**
     * The playlist's own categories of a section (6 live, 7 movies, 9 series), the hidden ones
     * checked; Save stores the checked ids as the section's hidden categories and rebuilds its
     * visible list.
     */
    private void hideCategories(int position) {
        // 6 picks live and 7 movies; any other position falls through to series, so only 6, 7 and
        // 9 should reach this method.
        List<CategoryModel> all = position == 6 ? preferenceHelper.getSharedLiveCategoryModels()
                : position == 7 ? preferenceHelper.getSharedPreferenceVodCategory() : preferenceHelper.getSharedPreferenceSeriesCategoryModel();
        // Copied into a new list because Save edits it in place before storing it.
        List<String> hidden = new ArrayList<>(position == 6 ? preferenceHelper.getSharedPreferenceInvisibleLiveCategories()
                : position == 7 ? preferenceHelper.getSharedPreferenceInvisibleVodCategories() : preferenceHelper.getSharedPreferenceInvisibleSeriesCategories());
        List<String> groups = preferenceHelper.getSharedPreferenceMyGroupCategory();
        List<CategoryModel> shown = new ArrayList<>();
        for (CategoryModel category : all) {
            // The user's own live groups (ids 6000, 7000, ...) are not the playlist's categories.
            boolean group = position == 6 && groups.contains(category.getName()) && category.getId().endsWith("000");
            // The fixed rows (add group, resume, all, favourites, lock) never appear in the
            // dialog.
            if (!FIXED_CATEGORIES.contains(category.getId()) && !group) shown.add(category);
        }
        // With nothing to show, only a toast appears and the hidden list is left as it was.
        if (shown.isEmpty()) {
            Toast.makeText(this, R.string.setting_no_categories, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[shown.size()];
        boolean[] checked = new boolean[shown.size()];
        for (int i = 0; i < shown.size(); i++) {
            names[i] = shown.get(i).getName();
            checked[i] = hidden.contains(shown.get(i).getId());
        }
        int title = position == 6 ? R.string.setting_hide_live : position == 7 ? R.string.setting_hide_movies : R.string.setting_hide_series;
        DialogStyle.show(new AlertDialog.Builder(this).setTitle(title)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.setting_save, (dialog, which) -> {
                    // Each shown id is removed and re-added only if checked, while ids that were
                    // not shown stay as they are. Example: hidden [a, x] with shown a and b, and
                    // only b ticked: removing a gives [x], removing b changes nothing, then b is
                    // added, so [x, b] is stored.
                    for (int i = 0; i < shown.size(); i++) {
                        hidden.remove(shown.get(i).getId());
                        if (checked[i]) hidden.add(shown.get(i).getId());
                    }
                    // Each section stores its own hidden list and then rebuilds that section's
                    // visible groups from the same list.
                    if (position == 6) {
                        preferenceHelper.setSharedPreferenceInvisibleLiveCategories(hidden);
                        Constants.getLiveGroupModels(hidden, this);
                    } else if (position == 7) {
                        preferenceHelper.setSharedPreferenceInvisibleVodCategories(hidden);
                        Constants.getVodGroupModels(hidden, this);
                    } else {
                        preferenceHelper.setSharedPreferenceInvisibleSeriesCategories(hidden);
                        Constants.getSeriesGroupModels(hidden, this);
                    }
                }).create());
    }

    /**
     * Empties the Live screen's Recently viewed list: no channel stays marked as recently
     * watched. SettingsLayouts calls it after its confirmation; a failure is thrown to it.
     */
    public void ClearHistoryChannels() {
        RealmController.with().realm.executeTransaction(realm -> {
            // The results are copied into a plain list first, so clearing is_recent does not
            // change the collection the loop is walking over.
            for (EPGChannel channel : new ArrayList<>(realm.where(EPGChannel.class).equalTo("is_recent", true).findAll())) {
                channel.setIs_recent(false);
            }
        });
    }

    /** The inline keyboard's Voice key hands the spoken text back here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When VoiceInput recognises and consumes the result, the default handling is skipped; any
        // other result goes to the superclass.
        if (VoiceInput.result(this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }
}
