package com.cysavo.smeeth.logic;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the Google sign-in client between the login screen's creation and its later sign-in
 * and sign-out calls.
 */
public class GoogleClientHolder {

    private static class InstanceHolder {
        private static final GoogleClientHolder instance = new GoogleClientHolder();
    }

    public static GoogleClientHolder getInstance() {
        return InstanceHolder.instance;
    }

    private GoogleApiClient client;

    public GoogleApiClient getClient() {
        return client;
    }

    public void setClient(GoogleApiClient client) {
        this.client = client;
    }
}
