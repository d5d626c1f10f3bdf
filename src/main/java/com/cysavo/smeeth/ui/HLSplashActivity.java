/*
 * Runs the launch screen: it asks the server for version info, stores the API and IM addresses it
 * returns, then after a half-second delay either shows an update panel or starts automatic login.
 * Automatic login fetches the advertising id on a worker thread and picks a login call by the
 * stored registration type. On success it copies the returned profile into UserInfo and starts IM
 * init and login. The activity finishes once IM login succeeds, or when IM login returns the one
 * failure message treated as success. The fields systemVersion, appVersion and serverVersion are
 * filled in onCreate and in the version callback before later steps read them.
 */
package com.cysavo.smeeth.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.cysavo.smeeth.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HLSplashActivity extends AppCompatActivity {
    /**
     * Update panel, made visible by checkVersionResult when the installed version must be
     * replaced; its button opens either a direct download or the store page.
     */
    ConstraintLayout updateLayout;
    Button         updateButton;
    /**
     * Written by the worker thread in fetchAdvertisingId; only its id travels on, through the
     * emitter.
     */
    private AdvertisingIdClient.Info advertisingInfo;

    /* API Get */
    private Boolean useDirectDownload = false;

    /* System Info */
    com.cysavo.smeeth.logic.PreferenceStore  preferenceStore;
    /**
     * Android release string and installed versionName, sent with every login request in
     * autoLogin.
     */
    String                                   systemVersion;
    String                                   appVersion;
    /**
     * Version string from the server's returnData; checkVersionResult compares it with
     * getVersionName to choose between login and the update panel.
     */
    String                                   serverVersion;

    /**
     * Shared by all three login calls in autoLogin: success hands the raw JSON to saveUserInfo,
     * failure passes the error code to ErrorHandler with argument 1.
     */
    private com.cysavo.smeeth.logic.ApiClient.ResponseCallback requestCallback = new com.cysavo.smeeth.logic.ApiClient.ResponseCallback() {
        @Override
        public void onSuccess(String response) {
            saveUserInfo(response);
        }

        @Override
        public void onFailure(String errorCode, String errorMessage) {
            com.cysavo.smeeth.base.ErrorHandler errorHandler = new com.cysavo.smeeth.base.ErrorHandler(errorCode);
            errorHandler.handle(1);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        updateLayout = findViewById(R.id.cl_updata);
        updateButton = findViewById(R.id.btn_updata);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // APK-channel builds always open the direct APK download. Other builds use it only
                // after checkVersionResult set useDirectDownload for a download check of "1";
                // otherwise they open the store page.
                if (com.cysavo.smeeth.base.AppConfig.isApkChannel) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app-download.example/assets/download/App.apk")));
                } else {
                    if (useDirectDownload) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app-download.example/assets/download/App.apk")));
                    } else {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.cysavo.smeeth")));
                    }
                }


            }
        });
        /* System Info */
        preferenceStore = com.cysavo.smeeth.logic.PreferenceStore.getInstance(this);
        // If the package lookup throws, the trace is printed and both systemVersion and appVersion
        // stay null for later login calls.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            systemVersion = Build.VERSION.RELEASE;
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /* Get Current Version */
        com.cysavo.smeeth.logic.ApiClient.getInstance().getVersionInfo("2", "0", new com.cysavo.smeeth.logic.ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // All values are read from the returnData object. A missing key throws
                // JSONException, which is only printed, so neither checkVersionResult nor login
                // runs.
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    /* API Address Settings */
                    com.cysavo.smeeth.base.AppConfig.setServerAddresses(jsonObject.getJSONObject("returnData").getString("api_address"), jsonObject.getJSONObject("returnData").getString("IM_Path"));

                    /* Check Server Version */
                    serverVersion = jsonObject.getJSONObject("returnData").getString("version");
                    /* Check Download */
                    if (jsonObject.getJSONObject("returnData").getString("android_download_check").equals("0")) {
                        // Any android_download_check other than "0", for example "2", is mapped to
                        // "1", so checkVersionResult only ever receives one of these two values.
                        checkVersionResult("0");
                    } else {
                        checkVersionResult("1");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
            }
        });

    }

    /**
     * Runs its decision 500 ms later through a Handler bound to the calling thread's looper. With
     * "0", equal versions lead on to login and different versions show the update panel. With "1",
     * non-APK builds switch the button to direct download and show the panel, while APK builds
     * repeat the check as "0", adding another 500 ms.
     */
    private void checkVersionResult(final String checkResult) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (checkResult.equals("0")) {
                    // Exact string comparison, so a server "1.2" against an installed "1.2.0"
                    // counts as different and shows the update panel.
                    if (serverVersion.equals(getVersionName(getApplicationContext()))) {
                        // With no stored USER_PASSWORD, login starts at once. With one, a
                        // CheckAlertDialog is shown first and login proceeds only if its listener
                        // reports cancel as true; a false result leaves the splash open.
                        if (preferenceStore.getString("USER_PASSWORD") == null) {
                            autoLogin();
                        } else {
                            com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.CheckAlertDialog checkAlert = new com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.CheckAlertDialog();
                            checkAlert.setListener(new com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.CheckAlertDialog.OnResultListener() {
                                @Override
                                public void onResult(boolean cancel) {
                                    if (cancel) {
                                        /* auto login */
                                        autoLogin();
                                    }
                                }
                            });
                            checkAlert.show(getSupportFragmentManager(), "");
                        }
                    } else {
                        updateLayout.setVisibility(View.VISIBLE);
                    }
                } else if (checkResult.equals("1")) {
                    if (!com.cysavo.smeeth.base.AppConfig.isApkChannel) {
                        /* Direct Download */
                        useDirectDownload = true;
                        updateLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The nested call takes the "0" branch, so this repeats at most once.
                        checkVersionResult("0");
                    }
                }
            }
        }, 500);
    }

    /**
     * getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on its own
     * thread. If any exception occurs, an empty id is emitted and login continues.
     */
    private void fetchAdvertisingId(ObservableEmitter<String> emitter) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String id = "";
                try {
                    advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(HLSplashActivity.this);
                    id = advertisingInfo.getId();
                } catch (IOException e) {
                    com.cysavo.smeeth.logic.LogUtil.log("IOException : " + e.getMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    com.cysavo.smeeth.logic.LogUtil.log("GooglePlayServicesNotAvailableException : " + e.getMessage());
                } catch (GooglePlayServicesRepairableException e) {
                    com.cysavo.smeeth.logic.LogUtil.log("GooglePlayServicesRepairableException : " + e.getMessage());
                } catch (Exception e) {
                    com.cysavo.smeeth.logic.LogUtil.log("Exception : " + e.getMessage());
                }
                // A null id from the provider is emitted as an empty string too. The emitter is
                // completed from this worker thread, and autoLogin's observeOn moves delivery to
                // the main thread.
                emitter.onNext(id == null ? "" : id);
                emitter.onComplete();
            }
        });
        thread.start();

    }

    /**
     * The observable emits one advertising id and then completes; onError and onComplete do
     * nothing, so all work happens in onNext.
     */
    private void autoLogin() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                fetchAdvertisingId(emitter);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            // Goes to the login screen when the stored identifier is null or empty, or the
            // nickname is empty; a null nickname alone does not trigger this. The parameter named
            // advertisingInfo is the id string and hides the field of the same name.
            @Override
            public void onNext(String advertisingInfo) {
                /* No Info , Reassign User So Go Login Activity */
                if (preferenceStore.getString("USER_IDENTIFIER") == null || "".equals(preferenceStore.getString("USER_IDENTIFIER")) || "".equals(preferenceStore.getString("USER_NICKNAME"))) {
                    Intent intent = new Intent();
                    intent.setClass(HLSplashActivity.this, HLLoginActivity.class);
                    HLSplashActivity.this.startActivity(intent);
                    finish();
                } else {
                    // Type "1" logs in by phone, using stored country and phone-check values.
                    // Types "2" and "3" call loginWithAccount and differ only in the type code
                    // passed. Any other value sends no request and leaves the splash open.
                    switch (preferenceStore.getString("USER_REGIS_TYPE")) {
                        case "1":
                            com.cysavo.smeeth.logic.ApiClient.getInstance().loginWithPhone("1", "s", preferenceStore.getString("USER_ID_FB_GOOGLE_PHONE"), preferenceStore.getString("USER_COUNTRY"), preferenceStore.getString("USER_PHONE_CHECK"), preferenceStore.getString("USER_IMEI"), "2", "", "", "", systemVersion, appVersion, com.cysavo.smeeth.logic.DeviceTokenManager.getInstance().getToken(), advertisingInfo, requestCallback);
                            break;
                        case "2":
                            com.cysavo.smeeth.logic.ApiClient.getInstance().loginWithAccount("2", preferenceStore.getString("USER_ID_FB_GOOGLE_PHONE"), preferenceStore.getString("USER_IMEI"), "2", systemVersion, appVersion, "", "", com.cysavo.smeeth.logic.DeviceTokenManager.getInstance().getToken(), advertisingInfo, requestCallback);
                            break;
                        case "3":
                            com.cysavo.smeeth.logic.ApiClient.getInstance().loginWithAccount("3", preferenceStore.getString("USER_ID_FB_GOOGLE_PHONE"), preferenceStore.getString("USER_IMEI"), "2", systemVersion, appVersion, "", "", com.cysavo.smeeth.logic.DeviceTokenManager.getInstance().getToken(), advertisingInfo, requestCallback);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Expects returnData to carry every key read below. The first missing key throws
     * JSONException, which is only printed, so IM login never starts. The user signature handed to
     * ImManager is read back from UserInfo and is not set by this method.
     */
    private void saveUserInfo(String response) {
        try {
            JSONObject returnData = new JSONObject(response);
            JSONObject userData = returnData.getJSONObject("returnData");
            com.cysavo.smeeth.logic.UserInfo.setIdentifier(userData.getString("m_identifier"));
            com.cysavo.smeeth.logic.UserInfo.setIdName(userData.getString("m_id_name"));
            com.cysavo.smeeth.logic.UserInfo.setId(userData.getString("m_id"));
            com.cysavo.smeeth.logic.UserInfo.setNickName(userData.getString("m_nickName"));
            com.cysavo.smeeth.logic.UserInfo.setFaceUrl(userData.getString("m_faceURL"));
            com.cysavo.smeeth.logic.UserInfo.setCoverUrl(userData.getString("m_coverURL"));
            com.cysavo.smeeth.logic.UserInfo.setCharmCoin(userData.getString("m_charm_coin"));
            com.cysavo.smeeth.logic.UserInfo.setRhinestoneCoin(userData.getString("m_rhinestone_coin"));
            com.cysavo.smeeth.logic.UserInfo.setMailRead(userData.getString("m_mail_read"));
            com.cysavo.smeeth.logic.UserInfo.setSgCheck(userData.getString("SG_check"));
            com.cysavo.smeeth.logic.UserInfo.setGender(userData.getString("gender"));

            /* IM login */
            com.cysavo.smeeth.logic.ImManager.getInstance().setIdentifier(com.cysavo.smeeth.logic.UserInfo.getIdentifier());
            com.cysavo.smeeth.logic.ImManager.getInstance().setUserSig(com.cysavo.smeeth.logic.UserInfo.getUserSig());

            // The listener is set before the thread below starts init and login, so the first IM
            // callbacks find it in place.
            com.cysavo.smeeth.logic.ImManager.getInstance().setListener(new com.cysavo.smeeth.logic.ImManager.Listener() {
                @Override
                public void onConnectedSuccess() {
                    com.cysavo.smeeth.logic.LogUtil.log("onConnectedSuccess");
                    com.cysavo.smeeth.logic.ImManager.getInstance().handleConnected();
                }

                @Override
                public void onConnectedFailed() {
                    com.cysavo.smeeth.logic.LogUtil.log("onConnectedFailed");
                    // The toast and the retry run on the main thread via runOnUiThread; each
                    // connect failure triggers one more login call.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HLSplashActivity.this, "IM連線失敗", Toast.LENGTH_SHORT).show();
                            /* if failed to call login again */
                            com.cysavo.smeeth.logic.ImManager.getInstance().login();
                        }
                    });
                }

                @Override
                public void onLoginSuccess() {
                    com.cysavo.smeeth.logic.LogUtil.log("onLoginSuccess");
                    Intent intent = new Intent();
                    intent.setClass(HLSplashActivity.this, HLMainActivity.class);
                    HLSplashActivity.this.startActivity(intent);
                    finish();
                    // Cleared after finish() so later IM events stop reaching this finished
                    // activity.
                    com.cysavo.smeeth.logic.ImManager.getInstance().setListener((com.cysavo.smeeth.logic.ImManager.Listener) null);
                }

                @Override
                public void onLoginFailed(String code, String errorMsg) {
                    com.cysavo.smeeth.logic.LogUtil.log("onLoginFailed : " + code + " / errorMsg : " + errorMsg);
                    // This exact message is treated like success and opens the main screen. Any
                    // other failure shows the message in a toast, then re-inits and logs in again
                    // after 5000 ms through a Handler on the current thread.
                    if (errorMsg.equals("you shut down a user!!")) {
                        Intent intent = new Intent();
                        intent.setClass(HLSplashActivity.this, HLMainActivity.class);
                        HLSplashActivity.this.startActivity(intent);
                        finish();
                        com.cysavo.smeeth.logic.ImManager.getInstance().setListener((com.cysavo.smeeth.logic.ImManager.Listener) null);
                    } else {
                        Toast.makeText(HLSplashActivity.this, "發生錯誤，錯誤碼:" + errorMsg, Toast.LENGTH_SHORT).show();
                        /* if failed to call login again */
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                com.cysavo.smeeth.logic.ImManager.getInstance().init();
                                com.cysavo.smeeth.logic.ImManager.getInstance().login();
                            }
                        }, 5000);

                    }
                }
            });
            // Init and login run on a new thread, in that order, each time a login response is
            // saved.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    com.cysavo.smeeth.logic.ImManager.getInstance().init();
                    com.cysavo.smeeth.logic.ImManager.getInstance().login();
                }
            }).start();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the installed versionName, or an empty string if the lookup fails; in that case any
     * non-empty server version compares as different and the update panel shows.
     */
    public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
