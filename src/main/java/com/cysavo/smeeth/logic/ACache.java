package com.cysavo.smeeth.logic;

import android.content.Context;

import java.io.Serializable;

/**
 * Another name for LocalStorage: what it puts, LocalStorage.readObject reads under the same key.
 */
public class ACache {

    private final LocalStorage storage;

    private ACache(LocalStorage storage) {
        this.storage = storage;
    }

    public static ACache get(Context context) {
        return new ACache(LocalStorage.getInstance(context));
    }

    public void put(String key, Serializable value) {
        storage.put(key, value);
    }
}
