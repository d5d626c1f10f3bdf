/*
 * Stand-in for Google sign-in's GoogleSignInOptions (play-services-base, replaced: see
 * auth/api/Auth.java). Only the members the app calls: which account fields the sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {

    /** The account id and basic profile, as the library's default (the id comes with every sign-in). */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false);

    private final boolean profile;
    private final boolean email;

    private GoogleSignInOptions(boolean profile, boolean email) {
        this.profile = profile;
        this.email = email;
    }

    public boolean isProfileRequested() {
        return profile;
    }

    public boolean isEmailRequested() {
        return email;
    }

    public static final class Builder {

        private boolean profile;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            this.profile = options.profile;
            this.email = options.email;
        }

        public Builder requestId() {
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(profile, email);
        }
    }
}
