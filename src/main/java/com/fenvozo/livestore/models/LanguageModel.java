package com.fenvozo.livestore.models;

/** A language the app offers: its code (e.g. "en", "ar") and the name shown for it. */
public class LanguageModel {
    private String code;
    private String name;

    public LanguageModel() {
    }

    public LanguageModel(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
