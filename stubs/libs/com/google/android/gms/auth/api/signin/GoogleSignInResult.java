/*
 * Stand-in for Google sign-in's GoogleSignInResult (play-services-auth, replaced: see
 * auth/api/Auth.java). Only the members the app calls.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
