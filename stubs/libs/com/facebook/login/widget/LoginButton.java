/*
 * Stand-in for the Facebook SDK's LoginButton (facebook-login, replaced because its login runs in
 * the Facebook app or on facebook.com, which are not reachable here; LoginManager, LoginResult and
 * the rest of the SDK are the served facebook-common / facebook-core). Only the members the app
 * calls. A click signs in the stand-in account of the setting smeeth.facebook.id (a system
 * property): a current AccessToken for it with the asked permissions goes to the registered
 * FacebookCallback as a LoginResult; without the setting the callback gets an error.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginButton extends Button {

    public static final String ACCOUNT_PROPERTY = "smeeth.facebook.id";

    /** The stand-in's access tokens: this prefix and the account id. */
    public static final String TOKEN_PREFIX = "standin-";

    private List<String> permissions = Collections.emptyList();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(v -> logIn());
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (callback == null) {
            return;
        }
        String id = System.getProperty(ACCOUNT_PROPERTY, "");
        if (id.isEmpty()) {
            callback.onError(new FacebookException("no Facebook account (setting " + ACCOUNT_PROPERTY + ")"));
            return;
        }
        Date now = new Date();
        AccessToken token = new AccessToken(TOKEN_PREFIX + id, FacebookSdk.getApplicationId(), id, permissions,
                Collections.emptyList(), Collections.emptyList(), AccessTokenSource.WEB_VIEW,
                new Date(now.getTime() + TimeUnit.DAYS.toMillis(60)), now, now);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token, new HashSet<>(permissions), Collections.emptySet()));
    }
}
