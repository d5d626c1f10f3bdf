/*
 * Stand-in for Google Play services' Api (play-services-base, replaced because its clients talk to
 * the Play services app, which does not run here). Only what the app names: an API's name and the
 * options marker its sign-in options implement.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public interface ApiOptions {
        interface Optional extends ApiOptions {
        }
    }
}
