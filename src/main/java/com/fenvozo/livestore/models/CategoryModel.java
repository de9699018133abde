package com.fenvozo.livestore.models;

import com.google.gson.annotations.SerializedName;

/**
 * One category row. Server categories come from the Xtream category lists; the fixed rows
 * (add_group, resume_id, all_id, fav_id, lock_id), the user's groups and the M3U groups are
 * built by the app. Saved as JSON with the same keys the server uses.
 */
public class CategoryModel {
    @SerializedName("category_id")
    private String id;
    @SerializedName("category_name")
    private String name;

    public CategoryModel() {
    }

    public CategoryModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Never null: a category the server sent without a name reads as "". */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
