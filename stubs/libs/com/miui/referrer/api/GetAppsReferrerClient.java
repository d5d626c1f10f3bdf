// Stand-in for Xiaomi's GetApps install-referrer client (com.miui.referrer), which no registry
// serves: AppsFlyer's SDK links against it. This device has no GetApps store service, so the
// connection reports the service as unavailable, as the real client does on such a device.
package com.miui.referrer.api;

import android.content.Context;

public class GetAppsReferrerClient {
    /** Response code for a device without the GetApps service. */
    public static final int SERVICE_UNAVAILABLE = 1;

    public static final Companion Companion = new Companion();

    public static class Companion {
        public Builder newBuilder(Context context) {
            return new Builder();
        }
    }

    public static class Builder {
        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient();
        }
    }

    public void startConnection(GetAppsReferrerStateListener listener) {
        listener.onGetAppsReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public boolean isReady() {
        return false;
    }

    public GetAppsReferrerDetails getInstallReferrer() {
        return new GetAppsReferrerDetails();
    }

    public void endConnection() {
    }
}
