/*
 * Stand-in for Google sign-in's sign-in screen (play-services-auth's SignInHubActivity, replaced:
 * see auth/api/Auth.java). It picks the stand-in account of the settings (system properties)
 * smeeth.google.id, smeeth.google.name, smeeth.google.email and smeeth.google.photo, hands back
 * the fields the sign-in asked for and finishes; without smeeth.google.id it cancels.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    public static final String ACCOUNT_PROPERTY = "smeeth.google.id";

    static final String PREFIX = "com.google.android.gms.auth.api.signin.";
    public static final String EXTRA_PROFILE = PREFIX + "profile";
    public static final String EXTRA_EMAIL = PREFIX + "email";
    public static final String EXTRA_ID = PREFIX + "account.id";
    public static final String EXTRA_NAME = PREFIX + "account.name";
    public static final String EXTRA_EMAIL_VALUE = PREFIX + "account.email";
    public static final String EXTRA_PHOTO = PREFIX + "account.photo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = System.getProperty(ACCOUNT_PROPERTY, "");
        if (id.isEmpty()) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }
        Intent account = new Intent().putExtra(EXTRA_ID, id);
        if (getIntent().getBooleanExtra(EXTRA_PROFILE, false)) {
            account.putExtra(EXTRA_NAME, System.getProperty("smeeth.google.name"));
            account.putExtra(EXTRA_PHOTO, System.getProperty("smeeth.google.photo"));
        }
        if (getIntent().getBooleanExtra(EXTRA_EMAIL, false)) {
            account.putExtra(EXTRA_EMAIL_VALUE, System.getProperty("smeeth.google.email"));
        }
        setResult(RESULT_OK, account);
        finish();
    }
}
