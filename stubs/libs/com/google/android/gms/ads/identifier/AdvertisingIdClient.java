/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), which
 * asks the Play services app for the id and cannot run without it. Only the members the app
 * calls. The id comes from the setting smeeth.advertisingId (a system property); without it the
 * all-zero id, which is what the service hands out when the user has deleted the id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final String ID_PROPERTY = "smeeth.advertisingId";

    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(System.getProperty(ID_PROPERTY, ZERO_ID));
    }

    public static final class Info {

        private final String advertisingId;

        public Info(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }
}
