package com.cysavo.smeeth.logic;

import android.graphics.Bitmap;

/** The capture folder under its older names (older screens); StorageUtil does the work. */
public class AppStorage {

    public static String getStorageDir() {
        return StorageUtil.getDefaultDir();
    }

    public static String getStorageDirectory() {
        return StorageUtil.getDefaultDir();
    }

    public static String saveBitmap(Bitmap bmp) {
        return StorageUtil.saveBitmapToDefault(bmp);
    }
}
