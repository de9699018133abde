package com.fenvozo.livestore.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The saved panel data (PREF "APP_INFO_MODEL"): the user's playlists under "urls" and the
 * offered languages under "languages". Other keys the panel sends are ignored here.
 */
public class AppInfoModel {
    @SerializedName("urls")
    private List<UrlModel> result;
    @SerializedName("languages")
    private List<LanguageModel> languageModels;

    public List<UrlModel> getResult() {
        return result;
    }

    public List<LanguageModel> getLanguageModels() {
        return languageModels;
    }

    public void setLanguageModels(List<LanguageModel> languageModels) {
        this.languageModels = languageModels;
    }

    /**
     * One playlist: id, name, its playlist URL (with username and password for Xtream
     * panels), its icon (saved as icon, logo or image) and category_sync, the alternative
     * addresses as "label@@url||…".
     */
    public static class UrlModel {
        private String id;
        private String name;
        private String url;
        @SerializedName(value = "icon", alternate = {"logo", "image"})
        private String icon;
        @SerializedName("category_sync")
        private String categorySync;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getIcon() {
            return icon;
        }

        public String getCategorySync() {
            return categorySync;
        }

        public void setCategorySync(String categorySync) {
            this.categorySync = categorySync;
        }
    }
}
