package com.cysavo.smeeth.base;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

/**
 * The app's Application (manifest android:name). Its static accessors hand out the one running
 * instance to code that has no Context of its own.
 */
public class HLApplication extends Application {

    private static HLApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The login screen inflates Facebook's LoginButton and the share sheet uses its SDK: both need it
        // started (app id and client token come from the manifest's meta-data).
        FacebookSdk.sdkInitialize(this);
    }

    public static HLApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
