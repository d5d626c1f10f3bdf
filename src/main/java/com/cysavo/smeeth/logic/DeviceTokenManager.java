package com.cysavo.smeeth.logic;

import com.appsflyer.AppsFlyerLib;
import com.cysavo.smeeth.base.HLApplication;

/**
 * The device token the old splash screen sends with a login. The app has no push service, so
 * it is the install's AppsFlyer id, the value the live login sends in the same place.
 */
public class DeviceTokenManager {

    private static class InstanceHolder {
        private static final DeviceTokenManager instance = new DeviceTokenManager();
    }

    public static DeviceTokenManager getInstance() {
        return InstanceHolder.instance;
    }

    public String getToken() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(HLApplication.getInstance());
    }
}
