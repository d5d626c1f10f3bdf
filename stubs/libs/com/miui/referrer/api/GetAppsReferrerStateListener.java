// Stand-in for Xiaomi's GetApps install-referrer client (com.miui.referrer), which no registry
// serves: AppsFlyer's SDK links against it. This device has no GetApps store service.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
