/*
 * Wraps the LocalStorage instance for a context; each getInstance call makes a new wrapper, and
 * getString reads the key from LocalStorage.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;

/**
 * Another name for LocalStorage, used by the older screens.
 */
public class PreferenceStore {

    private final LocalStorage storage;

    private PreferenceStore(LocalStorage storage) {
        this.storage = storage;
    }

    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(LocalStorage.getInstance(context));
    }

    public String getString(String key) {
        return storage.getString(key);
    }
}
