package com.fenvozo.livestore.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.cytevan.supreme.DialogStyle;
import com.fenvozo.livestore.apps.BaseActivity;
import com.fenvozo.livestore.models.EPGChannel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import io.realm.RealmQuery;

/**
 * Channel names the user chose. A rename changes the stored channel, the favourite, lock and
 * group lists that hold it by name, and is saved per profile (by channel key, in the preferences
 * file "live_channel_edits") so that it can be applied again after a reload.
 */
public class LiveChannelEditSync {

    private static final Gson GSON = new Gson();

    private LiveChannelEditSync() {
    }

    /** Asks for a new name; Save renames the channel and redraws the channel list. */
    public static void showRenameDialog(Activity activity, EPGChannel channel) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(channel.getName());
        input.setSelectAllOnFocus(true);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rename channel")
                .setView(input)
                .setPositiveButton("Save", (d, which) -> {
                    try {
                        renameChannel(activity, channel, input.getText().toString());
                        refreshChannelList(activity);
                    } catch (RuntimeException failure) {
                        Toast.makeText(activity, failure.getMessage() != null ? failure.getMessage() : "Rename failed",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        DialogStyle.show(dialog);
    }

    /**
     * Gives the channel (every stored channel with its key) the new name and saves it.
     *
     * @throws IllegalArgumentException for an empty name
     */
    public static void renameChannel(Activity activity, EPGChannel channel, String value) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Enter a name");
        String oldName = channel.getName();
        String key = LiveChannelOrderSync.channelKey(channel);

        RealmController.with().realm.executeTransaction(r -> {
            List<EPGChannel> rows = new ArrayList<>(sameChannel(r, channel).findAll());
            for (EPGChannel row : rows) row.setName(name);
            if (!rows.contains(channel)) channel.setName(name);
        });

        PreferenceHelper preferences = new PreferenceHelper(activity);
        Map<String, String> names = savedNames(activity, preferences);
        names.put(key, name);
        LiveChannelOrderSync.file(activity).edit().putString(namesKey(preferences), GSON.toJson(names)).apply();

        if (oldName == null || oldName.equals(name)) return;
        // favourites, locks and groups are kept by name
        preferences.setSharedPreferenceLiveFavChannels(renamed(preferences.getSharedPreferenceLiveFavChannels(), oldName, name));
        preferences.setSharedPreferenceLiveLockChannels(renamed(preferences.getSharedPreferenceLiveLockChannels(), oldName, name));
        for (String group : preferences.getSharedPreferenceMyGroupCategory()) {
            List<String> channels = preferences.getSharedPreferenceMyGroupChannels(group);
            if (channels.contains(oldName)) {
                preferences.setSharedPreferenceMyGroupChannels(group, renamed(channels, oldName, name));
            }
        }
    }

    /**
     * Gives the freshly loaded channels the names the user chose. Runs before favourites and
     * locks are applied, since those are found by name.
     */
    public static void applySavedNames(BaseActivity activity) {
        PreferenceHelper preferences = activity.preferenceHelper != null ? activity.preferenceHelper : new PreferenceHelper(activity);
        Map<String, String> names = savedNames(activity, preferences);
        if (names.isEmpty()) return;
        activity.realm.executeTransaction(realm -> {
            for (EPGChannel channel : new ArrayList<>(realm.where(EPGChannel.class).findAll())) {
                String name = names.get(LiveChannelOrderSync.channelKey(channel));
                if (name != null) channel.setName(name);
            }
        });
    }

    /** The stored channels with the same key as this one. */
    private static RealmQuery<EPGChannel> sameChannel(Realm realm, EPGChannel channel) {
        String key = LiveChannelOrderSync.channelKey(channel);
        RealmQuery<EPGChannel> query = realm.where(EPGChannel.class);
        if (key.startsWith("u:")) return query.equalTo("url", channel.getUrl());
        if (key.startsWith("s:")) return query.equalTo("stream_id", channel.getStream_id());
        return query.equalTo("name", channel.getName());
    }

    private static Map<String, String> savedNames(Activity activity, PreferenceHelper preferences) {
        SharedPreferences file = LiveChannelOrderSync.file(activity);
        try {
            Map<String, String> names = GSON.fromJson(file.getString(namesKey(preferences), null),
                    new TypeToken<HashMap<String, String>>() {}.getType());
            if (names != null) return names;
        } catch (RuntimeException ignored) {
            // unreadable names count as none
        }
        return new HashMap<>();
    }

    private static String namesKey(PreferenceHelper preferences) {
        return "names|" + preferences.getSharedPreferenceUserId();
    }

    private static List<String> renamed(List<String> names, String oldName, String name) {
        ArrayList<String> result = new ArrayList<>();
        for (String entry : names) {
            String value = oldName.equals(entry) ? name : entry;
            if (!result.contains(value)) result.add(value);
        }
        return result;
    }

    /** Redraws the live screen's channel list (its channelAdapter field), when it has one. */
    private static void refreshChannelList(Activity activity) {
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("channelAdapter");
                field.setAccessible(true);
                Object adapter = field.get(activity);
                if (adapter != null) adapter.getClass().getMethod("notifyDataSetChanged").invoke(adapter);
                return;
            } catch (NoSuchFieldException next) {
                // look in the superclass
            } catch (Exception failed) {
                return;
            }
        }
    }
}
