/*
 * Stand-in for Google sign-in (play-services-auth with play-services-base, replaced because the
 * sign-in runs in the Play services app, which does not run here). Only the members the app
 * calls. The sign-in intent opens the stand-in sign-in screen, signin/internal/SignInHubActivity
 * (the library's activity name), which answers with the stand-in account of the settings
 * smeeth.google.id / .name / .email / .photo (system properties), or cancels without them.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            if (options == null) {
                options = GoogleSignInOptions.DEFAULT_SIGN_IN;
            }
            return new Intent(client.getContext(), SignInHubActivity.class)
                    .setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                    .putExtra(SignInHubActivity.EXTRA_PROFILE, options.isProfileRequested())
                    .putExtra(SignInHubActivity.EXTRA_EMAIL, options.isEmailRequested());
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(SignInHubActivity.EXTRA_ID) == null) {
                return new GoogleSignInResult(null);
            }
            String photo = data.getStringExtra(SignInHubActivity.EXTRA_PHOTO);
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID),
                    data.getStringExtra(SignInHubActivity.EXTRA_NAME), data.getStringExtra(SignInHubActivity.EXTRA_EMAIL_VALUE),
                    photo == null ? null : Uri.parse(photo)));
        }

        @Override
        public void signOut(GoogleApiClient client) {
            // the stand-in keeps no signed-in account between sign-ins
        }
    };

    private Auth() {
    }
}
