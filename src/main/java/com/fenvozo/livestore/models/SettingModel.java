package com.fenvozo.livestore.models;

/**
 * One item of the settings page: its fixed position (what a click on it opens), the drawable of
 * its icon and its name.
 */
public class SettingModel {
    private final int position;
    private final int image_url;
    private final String name;

    public SettingModel(int position, int image_url, String name) {
        this.position = position;
        this.image_url = image_url;
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    /** Drawable resource id of the icon. */
    public int getImage_url() {
        return image_url;
    }

    public String getName() {
        return name;
    }
}
