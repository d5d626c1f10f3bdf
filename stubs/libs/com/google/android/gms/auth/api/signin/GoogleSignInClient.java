/*
 * Stand-in for Google sign-in's GoogleSignInClient (play-services-auth, replaced: see
 * auth/api/Auth.java). Only the members the app calls: the sign-in intent opens the stand-in
 * sign-in screen, as Auth.GoogleSignInApi's does.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class)
                .setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(SignInHubActivity.EXTRA_PROFILE, options.isProfileRequested())
                .putExtra(SignInHubActivity.EXTRA_EMAIL, options.isEmailRequested());
    }

    /** The stand-in keeps no signed-in account between sign-ins. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
