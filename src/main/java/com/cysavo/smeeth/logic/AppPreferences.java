/*
 * Wraps the LocalStorage instance for a context and forwards get, getString and put to it
 * unchanged.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;

/**
 * Another name for LocalStorage, used by the older screens.
 */
public class AppPreferences {

    private final LocalStorage storage;

    private AppPreferences(LocalStorage storage) {
        this.storage = storage;
    }

    /**
     * Each call builds a new wrapper, but every wrapper for the same context forwards to whatever
     * LocalStorage.getInstance returns for it.
     */
    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(LocalStorage.getInstance(context));
    }

    public String get(String key) {
        return storage.get(key);
    }

    public String getString(String key) {
        return storage.getString(key);
    }

    public void put(String key, String value) {
        storage.put(key, value);
    }
}
