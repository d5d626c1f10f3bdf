/*
 * Keeps each key in its own file under files/LocalStorage, starting with a header line that holds
 * the expiry in milliseconds or -1. Text is stored as UTF-8 and objects through Java
 * serialization. Both kinds pass through write, and read drops a value once its expiry has passed.
 * The many put and get names lead into the same methods, so a value stored under one name can be
 * read under another.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The app's key-value store: one file per key under the app's files directory, holding a text
 * value or a serialized object, optionally with an expiry. ACache, AppPreferences and
 * PreferenceStore are other names for this store.
 */
public class LocalStorage {

    private static final String DIR_NAME = "LocalStorage";
    /** Expiry written for values that never expire. */
    private static final long NO_EXPIRY = -1L;

    private static LocalStorage instance;

    private final File dir;

    private LocalStorage(File dir) {
        this.dir = dir;
    }

    public static synchronized LocalStorage getInstance(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), DIR_NAME);
        // The directory comes from the application context, so every caller in the app shares one
        // instance; a different files directory builds a new one.
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new LocalStorage(dir);
        }
        return instance;
    }

    public String get(String key) {
        byte[] data = read(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public String getString(String key) {
        return get(key);
    }

    public String readValue(String key) {
        return get(key);
    }

    public void put(String key, String value) {
        // A null value deletes the key, so a later get returns null, just as for a key that was
        // never set.
        if (value == null) {
            remove(key);
            return;
        }
        write(key, value.getBytes(StandardCharsets.UTF_8), NO_EXPIRY);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void trackEvent(String key, String value) {
        put(key, value);
    }

    /**
     * Stores the value for the given number of seconds; after that it reads as absent.
     */
    public void put(String key, String value, int seconds) {
        // Multiplying by 1000L keeps the sum in long: 60 seconds stored when the clock reads 5000
        // ms gives an expiry of 65000. Zero or negative seconds make the value expire at once, so
        // the next read deletes it.
        write(key, value.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() + seconds * 1000L);
    }

    public void put(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            Logger.logError("LocalStorage put " + key + " : " + e.getMessage());
            // If serialization fails nothing is written, so any earlier value under the key stays.
            return;
        }
        write(key, bytes.toByteArray(), NO_EXPIRY);
    }

    /**
     * Reads what put(String, Serializable) stored; null if the key is absent, expired or not an
     * object.
     */
    public Object readObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A text value stored with put(String, String) is not a serialization stream, so it
            // ends up here and reads as null.
            return null;
        }
    }

    public void remove(String key) {
        fileOf(key).delete();
    }

    /**
     * Deletes every file in the folder, expired or not; listFiles gives null when the folder does
     * not exist yet.
     */
    public void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File fileOf(String key) {
        // Hex of the key's UTF-8 bytes: one file per key, any key text allowed.
        StringBuilder name = new StringBuilder();
        // For example, key "ab" has bytes 0x61 0x62 and becomes file name 6162.
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            name.append(String.format("%02x", b));
        }
        return new File(dir, name.toString());
    }

    /** File layout: the expiry in milliseconds (or -1), a newline, then the value's bytes. */
    private synchronized void write(String key, byte[] value, long expiresAt) {
        // Synchronized with read, so on this instance a read never meets a file that is still
        // being written.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.logError("LocalStorage cannot create " + dir);
            return;
        }
        // Overwrites any earlier file for the key, replacing its expiry too.
        try (FileOutputStream out = new FileOutputStream(fileOf(key))) {
            out.write((expiresAt + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(value);
        } catch (IOException e) {
            Logger.logError("LocalStorage write " + key + " : " + e.getMessage());
        }
    }

    private synchronized byte[] read(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        byte[] all;
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            all = bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
        // For example, "-1\nhi" is 5 bytes: the newline is at index 2, the header parses to -1,
        // and the value is the 2 bytes after it.
        int newline = 0;
        while (newline < all.length && all[newline] != '\n') {
            newline++;
        }
        // A file with no newline has no valid header and reads as absent, but it is left in place.
        if (newline == all.length) {
            return null;
        }
        long expiresAt;
        try {
            expiresAt = Long.parseLong(new String(all, 0, newline, StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            return null;
        }
        if (expiresAt != NO_EXPIRY && System.currentTimeMillis() >= expiresAt) {
            // An expired file is deleted on the first read after its expiry, not before.
            file.delete();
            return null;
        }
        byte[] value = new byte[all.length - newline - 1];
        System.arraycopy(all, newline + 1, value, 0, value.length);
        return value;
    }
}
