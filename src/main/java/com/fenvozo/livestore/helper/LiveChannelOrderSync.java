package com.fenvozo.livestore.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.apps.BaseActivity;
import com.fenvozo.livestore.models.EPGChannel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.realm.Sort;

/**
 * Keeps the user's channel order (the channelID of each channel, which live order 0 sorts by)
 * across playlist reloads. The order is saved per profile as the list of channel keys, in the
 * preferences file "live_channel_edits".
 */
public class LiveChannelOrderSync {

    static final String FILE = "live_channel_edits";
    private static final Gson GSON = new Gson();

    private LiveChannelOrderSync() {
    }

    /**
     * What identifies a channel across reloads: its URL for playlist channels, else its stream
     * id, else its name; e.g. "u:http://host/live/1.ts" or "s:1042".
     */
    public static String channelKey(EPGChannel channel) {
        if (!isEmpty(channel.getUrl())) return "u:" + channel.getUrl();
        if (!isEmpty(channel.getStream_id())) return "s:" + channel.getStream_id();
        return "n:" + channel.getName();
    }

    /** Saves the current order of all channels (by channelID) as the user's order. */
    public static void updateSavedOrderFromRealm(Activity activity, PreferenceHelper preferenceHelper) {
        ArrayList<String> keys = new ArrayList<>();
        for (EPGChannel channel : RealmController.with().realm.where(EPGChannel.class).sort("channelID", Sort.ASCENDING).findAll()) {
            keys.add(channelKey(channel));
        }
        file(activity).edit().putString(orderKey(preferenceHelper), GSON.toJson(keys)).apply();
    }

    /**
     * Numbers the freshly loaded channels: those of the saved order first, in that order, then
     * the others in their current order. Every channel gets its own channelID from 1 on, so later
     * moves have distinct numbers to exchange.
     */
    public static void applySavedOrder(BaseActivity activity) {
        PreferenceHelper preferences = activity.preferenceHelper != null ? activity.preferenceHelper : new PreferenceHelper(activity);
        List<String> saved = null;
        try {
            saved = GSON.fromJson(file(activity).getString(orderKey(preferences), null), new TypeToken<List<String>>() {}.getType());
        } catch (RuntimeException ignored) {
            // an unreadable order counts as none
        }
        HashMap<String, Integer> places = new HashMap<>();
        if (saved != null) {
            for (int i = 0; i < saved.size(); i++) {
                if (!places.containsKey(saved.get(i))) places.put(saved.get(i), i);
            }
        }
        activity.realm.executeTransaction(realm -> {
            ArrayList<EPGChannel> ordered = new ArrayList<>(realm.where(EPGChannel.class).sort("channelID", Sort.ASCENDING).findAll());
            // stable, so channels outside the saved order keep theirs, after the saved ones
            ordered.sort((a, b) -> Integer.compare(place(places, a), place(places, b)));
            for (int i = 0; i < ordered.size(); i++) ordered.get(i).setChannelID(i + 1);
        });
    }

    private static int place(HashMap<String, Integer> places, EPGChannel channel) {
        Integer at = places.get(channelKey(channel));
        return at == null ? Integer.MAX_VALUE : at;
    }

    private static String orderKey(PreferenceHelper preferences) {
        return "order|" + preferences.getSharedPreferenceUserId();
    }

    static SharedPreferences file(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }
}
