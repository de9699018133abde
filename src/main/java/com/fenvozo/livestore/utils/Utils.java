package com.fenvozo.livestore.utils;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Small helpers shared by the screens. */
public class Utils {

    /**
     * The profile id of a playlist address: a fixed UUID derived from the trimmed URL, so the
     * same address always maps to the same stored catalogue.
     */
    public static String getUserId(String url) {
        if (url == null) return "";
        return UUID.nameUUIDFromBytes(url.trim().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Hides the system bars (immersive sticky full screen). */
    public static void FullScreenCall(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Decodes base64 text (as the EPG titles come); text that is not base64 is returned as it is. */
    public static String decode64String(String value) {
        if (value == null) return "";
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /** Formats a time in ms with the given pattern in the device's time zone. */
    public static String getDateFromMillisecond(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Parses value with the given pattern as a time in the device's time zone. Text that does
     * not parse gives the start of the epoch.
     */
    public static Date getDateFromString(String pattern, String value) {
        try {
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(value);
            if (date != null) return date;
        } catch (Exception ignored) {
        }
        return new Date(0);
    }
}
