package com.pelrinix.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small key-value store over the app's default SharedPreferences.
 */
public class TinyDB {
    // A list is kept as one string; service URLs hold no line breaks.
    private static final String LIST_SEPARATOR = "\n";

    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /** @return the stored string, or null for a key never stored */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes in the background and returns at once.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key and an empty string both give an empty list. split drops trailing empty items,
     * so [""] reads back as [] and [a, ""] as [a].
     */
    public ArrayList<String> getList(String key) {
        String joined = preferences.getString(key, "");
        if (joined.isEmpty())
            return new ArrayList<String>();
        return new ArrayList<String>(Arrays.asList(joined.split(LIST_SEPARATOR)));
    }

    public void putList(String key, ArrayList<String> list) {
        // Items must not contain the separator, or they come back split into several.
        putString(key, String.join(LIST_SEPARATOR, list));
    }
}
