/*
 * Runs sign-in and first-time profile setup as five pages in a pager: choosing a login method,
 * phone-number verification, a policy page, nickname entry, and gender and birthday entry.
 * Facebook and Google results go to signUpAccount, and phone logins go to loginAccount. Both first
 * fetch the advertising id on a background thread, then call the server, copy the returned profile
 * into UserSession and AppPreferences, and either show the policy page or start the chat login in
 * loginIm. Device id, app version and OS version are filled only after READ_PHONE_STATE is
 * granted, and every login icon checks permissionGranted first. A successful chat login opens
 * HLMainActivity and finishes this activity, and imListenerSet records whether a listener is still
 * installed on the ChatSocket singleton, so onDestroy knows to remove it.
 */
package com.cysavo.smeeth.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.ApiUrls;
import com.cysavo.smeeth.base.BaseItemView;
import com.cysavo.smeeth.base.BottomPopup;
import com.cysavo.smeeth.base.ErrorToast;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.base.HLNoScrollViewPager;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.AppLogger;
import com.cysavo.smeeth.logic.AppPreferences;
import com.cysavo.smeeth.logic.ChatSocket;
import com.cysavo.smeeth.logic.FollowManager;
import com.cysavo.smeeth.logic.ToastPopup;
import com.cysavo.smeeth.logic.UserSession;
import com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.WebDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks, so the READ_PHONE_STATE request result arrives in
 * onPermissionsGranted or onPermissionsDenied through onRequestPermissionsResult.
 */
public class HLLoginActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Page views in pager order; the index of each entry must equal its PAGE_* constant, which
     * initPages guarantees by adding them in that order.
     */
    private ArrayList<BaseItemView> pages;

    /**
     * Set only when NamePage accepts a nickname, just before the profile update is sent.
     */
    private String nickname;

    /**
     * Hidden when the policy page moves on to the nickname page.
     */
    private ImageView policyIcon;
    /**
     * Error panel shown for two seconds by showErrorTemporarily when the Facebook callback reports
     * an error or the Google sign-in task fails.
     */
    private RelativeLayout errorLayout;
    /**
     * Clicked programmatically from the Facebook icon on OptionsPage; its result callback is
     * registered in onCreate.
     */
    private LoginButton facebookLoginButton;
    /**
     * Built in initGoogleSignIn; supplies the sign-in intent and is signed out again after each
     * successful result.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Receives every activity result that is not canceled and not the Google request code, and
     * routes it to the Facebook login callback.
     */
    private CallbackManager callbackManager;
    private AccessToken accessToken;

    /**
     * Positions in both the pages list and the pager; onBackPressed switches on these same values.
     */
    private final int PAGE_OPTIONS = 0;
    private final int PAGE_MOBILE = 1;
    private final int PAGE_POLICY = 2;
    private final int PAGE_NAME = 3;
    private final int PAGE_BIRTHDAY = 4;

    /**
     * Filled in initViewPager, which must run after initPages because the adapter reads
     * pages.size().
     */
    private HLNoScrollViewPager viewPager;

    /**
     * Written on the background thread started by fetchAdvertisingId; only its id is passed on.
     */
    private AdvertisingIdClient.Info adInfo;
    private TextView privacyPolicyText, servicePolicyText;

    private long lastClickTime = 0;

    /**
     * Result of the most recent checkNickname call; NamePage reads it right after calling that
     * method.
     */
    private boolean nicknameBanned = false;

    /**
     * First page, with three login icons. Until permissionGranted is true, each icon only asks
     * again for the phone-state permission, so no login starts without the device info.
     */
    class OptionsPage extends BaseItemView {
        private ImageView facebookIcon, mobileIcon, googleIcon;

        public OptionsPage(Context context) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.page_login_options, null);
            facebookIcon = view.findViewById(R.id.iv_login_mobile_FacebookLogin);
            facebookIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logging out of any stored Facebook session first makes the button click
                    // start a new login; its result comes back through onActivityResult and
                    // callbackManager.
                    if (permissionGranted) {
                        loginManager.logOut();
                        facebookLoginButton.performClick();
                    } else {
                        requestPhonePermission();
                    }
                }
            });

            mobileIcon = view.findViewById(R.id.iv_login_mobile_MobileLogin);
            mobileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (permissionGranted) {
                        viewPager.setCurrentItem(PAGE_MOBILE, true);
                    } else {
                        requestPhonePermission();
                    }
                }
            });

            googleIcon = view.findViewById(R.id.iv_login_mobile_GoogleLogin);
            googleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (permissionGranted) {
                        Intent signInIntent = googleSignInClient.getSignInIntent();
                        // The result returns to onActivityResult with request code GOOGLE_SIGN_IN
                        // and is handled by handleSignInResult.
                        HLLoginActivity.this.startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
                    } else {
                        requestPhonePermission();
                    }
                }
            });

            addView(view);
        }

        @Override
        public void refresh() {

        }
    }

    /**
     * Phone login page: a country picker fills the dialing code, a send-code button starts a
     * ten-second lockout, and the login button sends the number and the typed code to
     * loginAccount.
     */
    private class MobilePage extends BaseItemView {
        /**
         * Each country row writes its display name and its dialing code, including the plus sign,
         * which is later sent to the server as the country code, then hides the list and turns the
         * arrow back.
         */
        private View.OnClickListener countryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_country_tw:
                        countryNameText.setText("台灣");
                        countryCodeText.setText("+886");
                        // The list is hidden at once; collapseOptions still shrinks its height
                        // parameter to 0 and sets GONE again when the animation ends.
                        countryOptions.setVisibility(GONE);
                        collapseOptions(countryOptions);
                        rotateArrowDown();
                        break;
                    case R.id.ll_country_hk:
                        countryNameText.setText("香港");
                        countryCodeText.setText("+852");
                        countryOptions.setVisibility(GONE);
                        collapseOptions(countryOptions);
                        rotateArrowDown();
                        break;
                    case R.id.ll_country_mo:
                        countryNameText.setText("澳門");
                        countryCodeText.setText("+853");
                        countryOptions.setVisibility(GONE);
                        collapseOptions(countryOptions);
                        rotateArrowDown();
                        break;
                }
            }
        };

        private float density;
        private RelativeLayout loginButton;

        private EditText phoneInput;
        private TextView countryCodeText;

        private TextView countryNameText;
        private EditText verifyInput;
        private ImageView sendCodeButton, countryArrow, countryArrowClick, backIcon;

        private LinearLayout countryOptions;
        private LinearLayout twOption, hkOption, moOption;

        private int optionHeight;

        public MobilePage(Context context) {
            super(context);

            density = getResources().getDisplayMetrics().density;
            // 180 dp converted to pixels and rounded, e.g. density 3.0 gives 540 + 0.5 = 540.5,
            // truncated to 540; expandOptions animates the list up to this height.
            optionHeight = (int) (180 * density + 0.5);

            View view = LayoutInflater.from(context).inflate(R.layout.page_login_mobile, null);
            loginButton = view.findViewById(R.id.rl_login_mobile_loginButton);
            phoneInput = view.findViewById(R.id.et_login_mobile_phoneNumber);
            countryCodeText = view.findViewById(R.id.tv_login_mobile_countryCode);
            countryNameText = view.findViewById(R.id.tv_login_mobile_countryName);
            verifyInput = view.findViewById(R.id.et_login_mobile_verifyInput);
            sendCodeButton = view.findViewById(R.id.tv_login_mobile_verifyInput);
            countryArrow = view.findViewById(R.id.iv_login_mobile_countrySelect);
            countryArrowClick = view.findViewById(R.id.iv_login_mobile_countrySelect_click);
            backIcon = view.findViewById(R.id.iv_phone_back);
            countryOptions = view.findViewById(R.id.ll_country_option);
            twOption = view.findViewById(R.id.ll_country_tw);
            hkOption = view.findViewById(R.id.ll_country_hk);
            moOption = view.findViewById(R.id.ll_country_mo);

            twOption.setOnClickListener(countryClickListener);
            hkOption.setOnClickListener(countryClickListener);
            moOption.setOnClickListener(countryClickListener);

            // Toggles the soft keyboard state before going back to the options page.
            backIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    viewPager.setCurrentItem(PAGE_OPTIONS, true);
                }
            });

            // Only swaps the input background between its focused and unfocused drawables.
            verifyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        verifyInput.setBackground(ContextCompat.getDrawable(context, R.drawable.phone_number_true_1x));
                    } else {
                        verifyInput.setBackground(ContextCompat.getDrawable(context, R.drawable.phone_number_false_1x));
                    }
                }
            });

            verifyInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A code of exactly four characters switches the login button to its active
                    // look; only the look changes, and the click handler below sends whatever text
                    // is present.
                    if (verifyInput.getText().toString().length() == 4) {
                        loginButton.setBackground(ContextCompat.getDrawable(context, R.drawable.phone_singin_true_1x));
                    } else {
                        loginButton.setBackground(ContextCompat.getDrawable(context, R.drawable.phone_singin_false_1x));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            countryArrowClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list state is read from its visibility: GONE means closed, so a tap
                    // opens it and turns the arrow, and any other state closes it.
                    if (countryOptions.getVisibility() == GONE) {
                        expandOptions(countryOptions);
                        rotateArrowUp();
                        countryOptions.setVisibility(VISIBLE);
                    } else {
                        countryOptions.setVisibility(GONE);
                        collapseOptions(countryOptions);
                        rotateArrowDown();
                    }
                }
            });

            phoneInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Ten or more characters give the send button its active look; this does not
                    // enable or disable it.
                    if (phoneInput.getText().length() >= 10) {
                        sendCodeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.phone_send_code_true));
                    } else {
                        sendCodeButton.setBackground(getResources().getDrawable(R.drawable.phone_send_code_false));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Timer and countdown belong to this single listener instance, so they persist across
            // clicks; countdown equal to 10 means no lockout is running.
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                private Timer timer = new Timer();
                private int countdown = 10;

                @Override
                public void onClick(View v) {
                    // The button stays disabled until the timer task below counts down and
                    // re-enables it.
                    sendCodeButton.setBackground(getResources().getDrawable(R.drawable.phone_send_code_false));
                    sendCodeButton.setEnabled(false);

                    if (countdown == 10) {
                        // The code request is sent at most once per lockout. Its result only shows
                        // a toast, and the lockout runs whether it succeeds or fails.
                        ApiClient.getInstance().sendCode("1", "v",
                                phoneInput.getText().toString(), countryCodeText.getText().toString(),
                                imei, "2", osVersion, appVersion, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String jsonData) {
                                        ToastPopup toast = new ToastPopup.Builder().context(HLLoginActivity.this).build();
                                        toast.show("驗證碼已寄出，請稍後");
                                    }

                                    @Override
                                    public void onError(String errorCode, String message) {
                                        new ErrorToast(errorCode).show(1);
                                    }
                                });
                        // A cancelled java.util.Timer cannot schedule new tasks, so the old one is
                        // cancelled and replaced before scheduling.
                        timer.cancel();
                        timer = new Timer();
                        // Runs on the Timer thread immediately and then every 1000 ms. Starting
                        // from 10, ten runs bring countdown to 0 by about 9 s, and the run at
                        // about 10 s resets it to 10 and re-enables the button through
                        // runOnUiThread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (countdown > 0) {
                                    countdown--;
                                } else {
                                    // Stopping the timer and resetting countdown to 10 lets the
                                    // next click send a new request.
                                    timer.cancel();
                                    countdown = 10;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCodeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.phone_send_code_true));
                                            sendCodeButton.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }, 0, 1000);
                    }
                }
            });

            // Phone logins use regisType "1" and action "s"; the three verify fields are sent as
            // empty strings, and the device fields are whatever readDeviceInfo has stored so far.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    loginAccount("1", "s",
                            phoneInput.getText().toString(), countryCodeText.getText().toString(),
                            verifyInput.getText().toString(),
                            imei, "2", "",
                            "", "",
                            osVersion, appVersion);
                }
            });

            addView(view);
        }

        @Override
        public void refresh() {

        }

        /**
         * Makes the list visible and animates its height from 0 to optionHeight.
         */
        private void expandOptions(View view) {
            view.setVisibility(VISIBLE);
            ValueAnimator animator = animateHeight(view, 0, optionHeight);
            animator.start();
        }

        /**
         * Animates from the current laid-out height down to 0 and sets GONE only when the
         * animation ends.
         */
        private void collapseOptions(View view) {
            ValueAnimator animator = animateHeight(view, view.getHeight(), 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(GONE);
                }
            });
            animator.start();
        }

        /**
         * fillAfter keeps the arrow at 180 degrees after the 100 ms turn; rotateArrowDown turns it
         * from 180 back to 0.
         */
        private void rotateArrowUp() {
            RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setFillAfter(true);
            rotate.setDuration(100);
            countryArrow.startAnimation(rotate);
        }

        private void rotateArrowDown() {
            RotateAnimation rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setFillAfter(true);
            rotate.setDuration(100);
            countryArrow.startAnimation(rotate);
        }

        /**
         * Returns an unstarted animator whose every frame writes the animated int into the view's
         * layoutParams.height and reapplies them, which triggers a new layout.
         */
        private ValueAnimator animateHeight(final View view, int startHeight, int endHeight) {
            ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = value;
                    view.setLayoutParams(layoutParams);
                }
            });
            return animator;
        }
    }

    /**
     * Terms page shown after a server login. The agree button does nothing until refresh has run
     * and three seconds have passed, then it goes to the nickname page or straight to the chat
     * login.
     */
    private class PolicyPage extends BaseItemView {
        private View view;
        private TextView agreeButton;
        private TextView policyText;
        private ImageView backButton;

        public PolicyPage(Context context) {
            super(context);

            view = LayoutInflater.from(context).inflate(R.layout.page_login_policy, null);
            backButton = view.findViewById(R.id.iv_login_back);
            agreeButton = view.findViewById(R.id.tv_login_agree);
            policyText = view.findViewById(R.id.tv_login_policy);

            policyText.setMovementMethod(ScrollingMovementMethod.getInstance());

            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(PAGE_OPTIONS, true);
                }
            });

            agreeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before the three-second delay are ignored.
                    if (policyReady) {
                        AppPreferences preference = AppPreferences.getInstance(HLApplication.getInstance());
                        // The nickname is stored by loginAccount or signUpAccount from m_nickName;
                        // a missing or empty one sends the user to the nickname page, and any
                        // other value skips it.
                        String name = preference.get("USER_NICKNAME");
                        if (name == null || name.equals("")) {
                            policyIcon.setVisibility(GONE);
                            viewPager.setCurrentItem(PAGE_NAME, true);
                        } else {
                            loginIm();
                        }
                    }
                }
            });

            addView(view);
        }

        /**
         * Set only by refresh, false at once and true three seconds later.
         */
        private boolean policyReady = false;

        /**
         * Called when loginAccount or signUpAccount shows this page and by onBackPressed on every
         * back press. Each call restores the inactive look and posts its own 3000 ms task that
         * re-activates the button.
         */
        @Override
        public void refresh() {
            agreeButton.setBackgroundResource(R.drawable.clause_bg_botton_false);
            policyReady = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    agreeButton.setBackgroundResource(R.drawable.clause_bg_botton_true);
                    policyReady = true;
                }
            }, 3000);
        }
    }

    /**
     * Nickname entry. On Next the text is checked against forbidden words and special characters;
     * a banned name shows a warning for two seconds, and an accepted one is sent as a profile
     * update before the birthday page opens.
     */
    private class NamePage extends BaseItemView {
        private View view;
        private ImageView nextButton;
        private EditText nickNameInput;
        private RelativeLayout banLayout;

        public NamePage(Context context) {
            super(context);

            view = LayoutInflater.from(context).inflate(R.layout.page_login_name, null);
            nickNameInput = view.findViewById(R.id.et_register_nickName);
            nickNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the button background follows whether any text is present.
                    if (nickNameInput.getText().length() > 0) {
                        nextButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_99000000, null));
                    } else {
                        nextButton.setBackground(getResources().getDrawable(R.drawable.selector_name_btn, null));
                    }
                }
            });

            nextButton = view.findViewById(R.id.iv_register_next);
            banLayout = view.findViewById(R.id.rl_nickname_ban);
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FollowManager is reset on every Next click, before any validation.
                    FollowManager.getInstance().reset();
                    // Runs before the empty check and stores its result in nicknameBanned, which
                    // the next lines read.
                    checkNickname(nickNameInput.getText().toString());
                    if (nickNameInput.getText().toString().length() > 0) {
                        if (nicknameBanned) {
                            banLayout.setVisibility(VISIBLE);
                            // A 2000 ms timer whose only effect is hiding the warning in onFinish;
                            // onTick does nothing.
                            new CountDownTimer(2000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    banLayout.setVisibility(GONE);
                                }

                            }.start();
                        } else {
                            nickname = nickNameInput.getText().toString();

                            // Type "1" sends only the nickname; the other profile fields stay
                            // null. On error the user stays on this page and an error toast is shown.
                            ApiClient.getInstance().updateInfo(UserSession.getIdentifier(), "1",
                                    nickname, null, null, null, null,
                                    UserSession.getToken(), new ApiClient.ApiCallback() {
                                        @Override
                                        public void onSuccess(String jsonData) {
                                            // Only a successful update moves on to the birthday
                                            // page.
                                            viewPager.setCurrentItem(PAGE_BIRTHDAY, true);
                                        }

                                        @Override
                                        public void onError(String error, String message) {
                                            new ErrorToast(error).show(1);
                                        }
                                    });
                        }
                    }
                }
            });

            addView(view);
        }

        @Override
        public void refresh() {

        }
    }

    /**
     * Collects gender and birth year, month and day through a shared bottom popup list. Submit
     * sends them as profile update type "4" and, on success, starts the chat login with its own
     * ChatSocket listener.
     */
    private class BirthdayPage extends BaseItemView {
        private View rootView;

        private ImageView maleIcon, femaleIcon;
        private TextView yearText, monthText, dayText;
        private RelativeLayout yearLayout, monthLayout, dayLayout;
        private Button submitButton;

        private BottomPopup popupWindow;
        private RecyclerView optionList;
        private HLLoginActivity.DateAdapter dateAdapter;
        /**
         * Option lists built once in the constructor; years are newest first, months and days are
         * zero-padded strings.
         */
        private ArrayList<String> years = new ArrayList<>();
        private ArrayList<String> months = new ArrayList<>();
        private ArrayList<String> days = new ArrayList<>();

        private LinearLayoutManager layoutManager;

        public BirthdayPage(Context context) {
            super(context);

            rootView = LayoutInflater.from(context).inflate(R.layout.page_login_content, null);
            maleIcon = rootView.findViewById(R.id.iv_basic_m);
            femaleIcon = rootView.findViewById(R.id.iv_basic_f);

            yearText = rootView.findViewById(R.id.tv_basic_year);
            monthText = rootView.findViewById(R.id.tv_basic_month);
            dayText = rootView.findViewById(R.id.tv_basic_day);

            yearLayout = rootView.findViewById(R.id.rl_basic_year);
            monthLayout = rootView.findViewById(R.id.rl_basic_month);
            dayLayout = rootView.findViewById(R.id.rl_basic_day);

            submitButton = rootView.findViewById(R.id.btn_basic_submit);

            maleIcon.setOnClickListener(clickListener);
            femaleIcon.setOnClickListener(clickListener);
            yearLayout.setOnClickListener(clickListener);
            monthLayout.setOnClickListener(clickListener);
            dayLayout.setOnClickListener(clickListener);

            submitButton.setOnClickListener(clickListener);
            yearText.addTextChangedListener(dateWatcher);
            monthText.addTextChangedListener(dateWatcher);
            dayText.addTextChangedListener(dateWatcher);

            // One popup is reused for year, month and day; each tap installs a new adapter in its
            // list.
            popupWindow = new BottomPopup.BottomPopupBuilder().context(getContext()).layout(R.layout.pupwindows).build();
            optionList = (RecyclerView) popupWindow.findViewById(R.id.rl_basic_option);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Latest year offered is the current year minus 18.
            int maxYear = calendar.get(Calendar.YEAR) - 18;

            // The loop runs maxYear − 1910 times, so years run from 1911 (i = 0) up to maxYear.
            // The same loop fills months with "01" to "09" for i < 9 and "10" to "12" for i < 12,
            // and days up to "31" for i < 31, which needs at least 31 passes.
            for (int i = 0; i < maxYear - 1910; i++) {
                years.add(String.valueOf(i + 1910 + 1));
                if (i < 9) {
                    months.add("0" + (i + 1));
                    days.add("0" + (i + 1));
                } else if (i < 12) {
                    months.add(String.valueOf(i + 1));
                    days.add(String.valueOf(i + 1));
                } else if (i < 31) {
                    days.add(String.valueOf(i + 1));
                }
            }
            // Reversed so the popup starts at the latest year.
            Collections.reverse(years);

            addView(rootView);
        }

        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Gender codes: the female icon sets "2" and the male icon "1", and each tap
                    // swaps the two icons' images.
                    case R.id.iv_basic_f:
                        gender = "2";
                        maleIcon.setImageResource(R.drawable.login_basic_false);
                        femaleIcon.setImageResource(R.drawable.login_basic_true);
                        break;
                    case R.id.iv_basic_m:
                        gender = "1";
                        maleIcon.setImageResource(R.drawable.login_basic_true);
                        femaleIcon.setImageResource(R.drawable.login_basic_false);
                        break;
                    // Years give more than 40 rows, so DateAdapter shows the year strings
                    // themselves; picking one stores it in birthYear and closes the popup.
                    case R.id.rl_basic_year:
                        layoutManager = new LinearLayoutManager(HLApplication.getInstance());
                        dateAdapter = new HLLoginActivity.DateAdapter(getContext(), years.size(), years);
                        dateAdapter.setOnDateSelectListener(new DateAdapter.DateSelectListener() {
                            @Override
                            public void onDateSelected(String date) {
                                birthYear = date;
                                yearText.setText(date + " 年");
                                popupWindow.dismiss();
                            }
                        });
                        optionList.setLayoutManager(layoutManager);
                        optionList.setAdapter(dateAdapter);
                        popupWindow.show(R.layout.page_login_content, Gravity.BOTTOM, 0, 0);
                        break;
                    // Months give 12 rows, which DateAdapter labels 1 to 12 by position, while the
                    // stored value is the padded string such as "01".
                    case R.id.rl_basic_month:
                        layoutManager = new LinearLayoutManager(HLApplication.getInstance());
                        dateAdapter = new HLLoginActivity.DateAdapter(getContext(), months.size(), months);
                        dateAdapter.setOnDateSelectListener(new DateAdapter.DateSelectListener() {
                            @Override
                            public void onDateSelected(String date) {
                                birthMonth = date;
                                monthText.setText(date + " 月");
                                popupWindow.dismiss();
                            }
                        });
                        optionList.setLayoutManager(layoutManager);
                        optionList.setAdapter(dateAdapter);
                        popupWindow.show(R.layout.page_login_content, Gravity.BOTTOM, 0, 0);
                        break;
                    // Days give 31 rows, labelled 1 to 31 by position; the value stored is the
                    // padded string from days.
                    case R.id.rl_basic_day:
                        layoutManager = new LinearLayoutManager(HLApplication.getInstance());
                        dateAdapter = new HLLoginActivity.DateAdapter(getContext(), days.size(), days);
                        dateAdapter.setOnDateSelectListener(new DateAdapter.DateSelectListener() {
                            @Override
                            public void onDateSelected(String date) {
                                birthDay = date;
                                dayText.setText(date + " 日");
                                popupWindow.dismiss();
                            }
                        });
                        optionList.setLayoutManager(layoutManager);
                        optionList.setAdapter(dateAdapter);
                        popupWindow.show(R.layout.page_login_content, Gravity.BOTTOM, 0, 0);
                        break;
                    // Sends gender and a year-month-day string joined with hyphens; a part that
                    // was never picked is concatenated as the text "null".
                    case R.id.btn_basic_submit:
                        ApiClient.getInstance().updateInfo(UserSession.getIdentifier(), "4",
                                null, null, null, gender,
                                birthYear + "-" + birthMonth + "-" + birthDay,
                                UserSession.getToken(), new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String jsonData) {
                                        // On success the gender is stored locally and the chat
                                        // socket is set up the same way as in loginIm.
                                        UserSession.setGender(gender);
                                        ChatSocket.getInstance().setIdentifier(UserSession.getIdentifier());
                                        ChatSocket.getInstance().setUserId(UserSession.getId());
                                        ChatSocket.getInstance().setStateListener(new ChatSocket.ChatSocketStateListener() {
                                            @Override
                                            public void onDisconnected() {
                                                ChatSocket.getInstance().reconnect();
                                            }

                                            @Override
                                            public void onConnectFailed() {
                                                HLLoginActivity.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(HLLoginActivity.this, "IM連線失敗", Toast.LENGTH_SHORT).show();
                                                        // Unlike loginIm, this listener also disconnects the
                                                        // socket after a failed connect.
                                                        ChatSocket.getInstance().disconnect();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onLoginSuccess() {
                                                // Unlike loginIm, this success path does not store
                                                // needPolicy.
                                                Log.e("onLoginSuccess", "onLoginSuccess");

                                                Intent intent = new Intent();
                                                intent.setClass(HLLoginActivity.this, HLMainActivity.class);
                                                startActivity(intent);

                                                finish();

                                                ChatSocket.getInstance().setStateListener(null);
                                                imListenerSet = false;
                                            }

                                            @Override
                                            public void onLoginFailed(String errorCode, String errorMsg) {
                                                Log.e("onLoginFailed", "errorCode:" + errorCode + ",errorMsg:" + errorMsg);
                                                // Only this exact message still opens the main
                                                // screen; any other failure is just logged and the
                                                // user stays here.
                                                if (errorMsg.equals("you shut down a user!!")) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(HLLoginActivity.this, HLMainActivity.class);
                                                    startActivity(intent);

                                                    finish();

                                                    ChatSocket.getInstance().setStateListener(null);
                                                    imListenerSet = false;
                                                }
                                            }
                                        });
                                        // Set before the connect thread starts, so onDestroy
                                        // removes the listener if the activity ends before a login
                                        // result.
                                        imListenerSet = true;
                                        new Thread(new Runnable() {
                                            public void run() {
                                                ChatSocket.getInstance().connect();
                                                ChatSocket.getInstance().login();
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onError(String error, String message) {
                                        new ErrorToast(error).show(1);
                                    }
                                });
                        break;
                }
            }
        };

        /**
         * Enables submit once neither day nor month shows its placeholder string and a year has
         * been picked; nothing here disables it again.
         */
        private TextWatcher dateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!dayText.getText().toString().equals(getResources().getString(R.string.login_content_day)) &&
                        !monthText.getText().toString().equals(getResources().getString(R.string.login_content_month)) &&
                        birthYear != null) {
                    submitButton.setBackgroundResource(R.drawable.login_basic_btn_true);
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        @Override
        public void refresh() {

        }
    }

    /**
     * RecyclerView adapter for one list of date strings, with each row click reported through
     * DateSelectListener. The row count comes from itemCount, not items.size(), so callers must
     * pass a count no larger than the list.
     */
    public static class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateViewHolder> {
        private Context context;
        private ArrayList<String> items;
        private int itemCount;
        private DateSelectListener listener;

        public interface DateSelectListener {
            void onDateSelected(String date);
        }

        /**
         * Must be set before any row is clicked, because the click handler calls the listener
         * without a null check.
         */
        public void setOnDateSelectListener(DateSelectListener listener) {
            this.listener = listener;
        }

        public DateAdapter(Context context, int itemCount, ArrayList<String> items) {
            this.context = context;
            this.itemCount = itemCount;
            this.items = items;
        }

        public class DateViewHolder extends RecyclerView.ViewHolder {
            private TextView dateText;

            public DateViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.tv_date_item);
            }
        }

        @Override
        public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.recycelerview_item_login_date, parent, false);
            return new DateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final DateViewHolder holder, final int position) {
            // Long lists (years) show their values, short ones (months, days) show the position
            if (getItemCount() > 40) {
                holder.dateText.setText(String.valueOf(items.get(position)));
            } else {
                holder.dateText.setText(String.valueOf(position + 1));
            }
            // Reports items.get(position), the stored string, even when the row shows position +
            // 1.
            holder.dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDateSelected(items.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }
    }

    /**
     * Adapter over the prebuilt page views: each page object is also the view added to the pager,
     * so isViewFromObject compares identity.
     */
    private class LoginPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page view can only have one parent; destroyItem removes it so the same instance
            // can be added again later.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    /**
     * The order matters: initViews must come before the Facebook callback is registered on the
     * button, and initPages must come before initViewPager. requestPhonePermission reads device
     * info at once when the permission is already held.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hllogin);

        requestPhonePermission();

        initViews();

        callbackManager = CallbackManager.Factory.create();

        // Only the email permission is requested; the profile fields come from the Graph request
        // below.
        facebookLoginButton.setPermissions(Arrays.asList("email"));
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();

                // After a Facebook login, reads the user's id, name and email from the Graph API
                // and registers with regisType "2" through signUpAccount.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            JSONObject jsonObject = new JSONObject(object.toString());
                            // A missing email becomes an empty string, while a missing id or name
                            // throws in getString, so nothing is sent and the exception is only
                            // printed.
                            final String email = jsonObject.optString("email");

                            // The picture URL is built from the Facebook id and asks for the large
                            // version.
                            signUpAccount("2", jsonObject.getString("id"),
                                    imei, osVersion, appVersion, jsonObject.getString("name"), email,
                                    "https://graph.facebook.com/" + jsonObject.getString("id") + "/picture?type=large");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("fields", "id,name,link,email,picture.width(720).height(720)");
                request.setParameters(bundle);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                // Shows the error panel for two seconds; a cancelled login does nothing.
                showErrorTemporarily(errorLayout);
            }
        });

        initPages();

        initViewPager();
        initGoogleSignIn();

        // Both policy links open WebDialog on ApiUrls.POLICY_URL; only the title differs.
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", ApiUrls.POLICY_URL);
                bundle.putString("title", "隱私權政策");

                FragmentManager manager = getSupportFragmentManager();
                WebDialog dialog = new WebDialog();
                dialog.setArguments(bundle);
                dialog.show(manager, "");
            }
        });
        servicePolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", ApiUrls.POLICY_URL);
                bundle.putString("title", "服務條款");

                FragmentManager manager = getSupportFragmentManager();
                WebDialog dialog = new WebDialog();
                dialog.setArguments(bundle);
                dialog.show(manager, "");
            }
        });
    }

    /**
     * Looks up the views used outside the pager pages; it must run after setContentView.
     */
    private void initViews() {
        policyIcon = findViewById(R.id.iv_login_policy);
        errorLayout = findViewById(R.id.rl_login_error);
        facebookLoginButton = findViewById(R.id.fb_login_button);
        privacyPolicyText = findViewById(R.id.tv_login_policy_private);
        servicePolicyText = findViewById(R.id.tv_login_policy_service);
    }

    /**
     * The add order defines each page's index and must stay in step with the PAGE_* constants.
     */
    private void initPages() {
        pages = new ArrayList<>();
        pages.add(new OptionsPage(this));
        pages.add(new MobilePage(this));
        pages.add(new PolicyPage(this));
        pages.add(new NamePage(this));
        pages.add(new BirthdayPage(this));
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.login_viewpager);
        viewPager.setAdapter(new LoginPagerAdapter());
    }

    /**
     * requestEmail makes getEmail available on the returned account, which handleSignInResult
     * passes to signUpAccount.
     */
    private void initGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Request code that onActivityResult uses to tell Google sign-in results from Facebook ones.
     */
    private final int GOOGLE_SIGN_IN = 1003;

    private LoginManager loginManager = LoginManager.getInstance();

    /**
     * Set to true by readDeviceInfo and never reset; the login icons check it.
     */
    private boolean permissionGranted = false;

    /**
     * Empty until readDeviceInfo fills them, and sent as they are in every server request.
     */
    private String imei = "";
    private String appVersion = "";
    private String osVersion = "";

    /**
     * Phone login. The advertising id is fetched on a background thread, then ApiClient.login is
     * called on the main thread with it and the AppsFlyer id. On success the profile is stored and
     * the policy page or chat login follows; if the id fetch fails nothing is emitted and no
     * request is sent.
     */
    private void loginAccount(String regisType, String action, String account, String countryCode,
                              String verifyCode, String imeiNumber, String deviceType, String verifyTime,
                              String verifyState, String verifyCheck,
                              String systemVersion, String appVersion) {

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                fetchAdvertisingId(emitter);
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The Disposable is not kept, so the subscription is never cancelled from
                        // here.
                        AppLogger.i("subscribe onSubscribe");
                    }

                    @Override
                    public void onNext(String value) {
                        AppLogger.i("subscribe onNext : " + value);

                        ApiClient.getInstance().login(regisType, action,
                                account, countryCode, verifyCode,
                                imeiNumber, deviceType, verifyTime, verifyState, verifyCheck,
                                systemVersion, appVersion, getAppsFlyerId(), value, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String jsonData) {
                                        AppLogger.i(jsonData);

                                        try {
                                            JSONObject object = new JSONObject(jsonData);
                                            // Every field below is read with getString, so a
                                            // missing returnData or key throws into the catch and
                                            // the user stays on the current page.
                                            JSONObject data = object.getJSONObject("returnData");

                                            UserSession.setIdentifier(data.getString("m_identifier"));
                                            UserSession.setIdName(data.getString("m_id_name"));
                                            UserSession.setId(data.getString("m_id"));
                                            UserSession.setNickname(data.getString("m_nickName"));
                                            UserSession.setFaceUrl(data.getString("m_faceURL"));
                                            UserSession.setCoverUrl(data.getString("m_coverURL"));

                                            UserSession.setCharmCoin(data.getString("m_charm_coin"));
                                            UserSession.setRhinestoneCoin(data.getString("m_rhinestone_coin"));
                                            UserSession.setMailRead(data.getString("m_mail_read"));
                                            UserSession.setSgCheck(data.getString("SG_check"));
                                            UserSession.setGender(data.getString("gender"));

                                            AppPreferences preferences = AppPreferences.getInstance(HLApplication.getInstance());
                                            preferences.put("USER_IDENTIFIER", data.getString("m_identifier"));
                                            preferences.put("USER_REGIS_TYPE", regisType);
                                            preferences.put("USER_ID_FB_GOOGLE_PHONE", account);
                                            preferences.put("USER_NICKNAME", data.getString("m_nickName"));
                                            // The phone path also stores the verification code and
                                            // the country code, which signUpAccount does not.
                                            preferences.put("USER_PHONE_CHECK", verifyCode);
                                            preferences.put("USER_COUNTRY", countryCode);
                                            preferences.put("USER_IMEI", imei);

                                            // needPolicy becomes "1" only after a successful chat
                                            // login in loginIm, so until then every login shows
                                            // the policy page and restarts its three-second delay.
                                            String needPolicy = preferences.get("needPolicy");
                                            if (needPolicy == null || !needPolicy.equals("1")) {
                                                viewPager.setCurrentItem(PAGE_POLICY, true);
                                                pages.get(PAGE_POLICY).refresh();
                                            } else {
                                                loginIm();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(String errorCode, String message) {
                                        AppLogger.i("errorCode : " + errorCode + " / errorMessage : " + message);

                                        final Dialog dialog = new Dialog(HLLoginActivity.this, R.style.dialog);
                                        dialog.setContentView(R.layout.dialog_login_nonetwork);

                                        // Only codes "999" and "1008" reveal a panel and show the
                                        // dialog; for any other code the dialog is built but never
                                        // shown, and the error is only logged.
                                        switch (errorCode) {
                                            case "999":
                                                RelativeLayout layout = dialog.findViewById(R.id.rl_singin_error);
                                                layout.setVisibility(View.VISIBLE);

                                                ImageView btnNo = dialog.findViewById(R.id.iv_singin_error_btn);
                                                btnNo.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                dialog.show();
                                                break;
                                            case "1008":
                                                RelativeLayout error = dialog.findViewById(R.id.rl_singin_error_code);
                                                error.setVisibility(View.VISIBLE);

                                                ImageView btnSubmit = dialog.findViewById(R.id.iv_singin_error_btn_code);
                                                btnSubmit.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                dialog.show();
                                                break;
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLogger.i("subscribe onError : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        AppLogger.i("subscribe onComplete");
                    }
                });

        // Logged right after subscribing, before the background fetch or the request has finished.
        AppLogger.i("end");
    }

    /**
     * Shared by Facebook (regisType "2") and Google (regisType "3"). It follows the same
     * advertising-id and result path as loginAccount but calls ApiClient.signUp, adds
     * FollowManager's session key, and stores a shorter set of preferences.
     */
    private void signUpAccount(String regisType, String UId, String imei,
                               String systemVersion, String appVersion, String name, String email, String faceUrl) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                fetchAdvertisingId(emitter);
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLogger.i("subscribe onSubscribe");
                    }

                    @Override
                    public void onNext(String value) {
                        AppLogger.i("subscribe onNext : " + value);

                        ApiClient.getInstance().signUp(regisType, UId, imei, "2",
                                systemVersion, appVersion, name, email, faceUrl,
                                FollowManager.getInstance().getSessionKey(), value, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(String jsonData) {
                                        try {
                                            JSONObject object = new JSONObject(jsonData);
                                            JSONObject data = object.getJSONObject("returnData");

                                            UserSession.setIdentifier(data.getString("m_identifier"));
                                            UserSession.setIdName(data.getString("m_id_name"));
                                            UserSession.setId(data.getString("m_id"));
                                            UserSession.setNickname(data.getString("m_nickName"));
                                            UserSession.setFaceUrl(data.getString("m_faceURL"));
                                            UserSession.setCoverUrl(data.getString("m_coverURL"));

                                            UserSession.setCharmCoin(data.getString("m_charm_coin"));
                                            UserSession.setRhinestoneCoin(data.getString("m_rhinestone_coin"));
                                            UserSession.setMailRead(data.getString("m_mail_read"));
                                            UserSession.setSgCheck(data.getString("SG_check"));
                                            UserSession.setGender(data.getString("gender"));

                                            AppPreferences preferences = AppPreferences.getInstance(HLApplication.getInstance());
                                            preferences.put("USER_IDENTIFIER", data.getString("m_identifier"));
                                            preferences.put("USER_REGIS_TYPE", regisType);
                                            preferences.put("USER_ID_FB_GOOGLE_PHONE", UId);
                                            preferences.put("USER_NICKNAME", data.getString("m_nickName"));
                                            // The imei parameter shadows the field, so the field
                                            // is named explicitly; callers pass the field anyway.
                                            preferences.put("USER_IMEI", HLLoginActivity.this.imei);

                                            String needPolicy = preferences.get("needPolicy");
                                            if (needPolicy == null || !needPolicy.equals("1")) {
                                                viewPager.setCurrentItem(PAGE_POLICY, true);
                                                pages.get(PAGE_POLICY).refresh();
                                            } else {
                                                loginIm();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(String error, String message) {
                                        ErrorToast toast = new ErrorToast(error);
                                        toast.show(1);
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLogger.i("subscribe onError : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        AppLogger.i("subscribe onComplete");
                    }
                });

        AppLogger.i("end");
    }

    /**
     * getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on a new thread.
     * On any exception the error is only logged, and the emitter gets neither a value nor onError,
     * so the subscriber waits with no result.
     */
    private void fetchAdvertisingId(final ObservableEmitter<String> emitter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HLLoginActivity.this);
                    emitter.onNext(adInfo.getId());
                    emitter.onComplete();
                } catch (IOException e) {
                    AppLogger.e("IOException : " + e.getMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    AppLogger.e("GooglePlayServicesNotAvailableException : " + e.getMessage());
                } catch (GooglePlayServicesRepairableException e) {
                    AppLogger.e("GooglePlayServicesRepairableException : " + e.getMessage());
                } catch (Exception e) {
                    AppLogger.e("Exception : " + e.getMessage());
                }
            }
        }).start();
    }

    private String getAppsFlyerId() {
        com.appsflyer.AppsFlyerLib appsFlyerLib = com.appsflyer.AppsFlyerLib.getInstance();
        String appsFlyerUID = appsFlyerLib.getAppsFlyerUID(HLLoginActivity.this);

        return appsFlyerUID;
    }

    /**
     * Canceled results are dropped before either handler sees them. Google results go to
     * handleSignInResult, and all others go to the Facebook callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a result with this request code the permission check runs again, whatever the
        // result code.
        if (requestCode == 16061) {
            requestPhonePermission();
        }

        if (resultCode != RESULT_CANCELED) {
            if (requestCode == GOOGLE_SIGN_IN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * getResult throws ApiException when sign-in failed, which shows the error panel; otherwise
     * the account is registered with regisType "3" and no picture URL.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account.getDisplayName() != null) {
                account.getDisplayName();
            }

            signUpAccount("3", account.getId(),
                    imei, osVersion, appVersion,
                    account.getDisplayName(), account.getEmail(), "");

            // Signing out right after reading the account leaves the client with no cached
            // account; the completion callback does nothing.
            googleSignInClient.signOut().addOnCompleteListener(HLLoginActivity.this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {

                }
            });
        } catch (ApiException e) {
            Log.e("ApiException", e.toString());
            showErrorTemporarily(errorLayout);
        }
    }

    /**
     * Points the shared ChatSocket at the stored user, installs a listener that handles every
     * outcome, and connects and logs in on a new thread. Success opens the main screen, records
     * needPolicy "1", finishes this activity and removes the listener.
     */
    private void loginIm() {
        ChatSocket.getInstance().setIdentifier(UserSession.getIdentifier());
        ChatSocket.getInstance().setUserId(UserSession.getId());
        ChatSocket.getInstance().setStateListener(new ChatSocket.ChatSocketStateListener() {
            @Override
            public void onDisconnected() {
                // Any disconnect during this flow triggers a reconnect.
                ChatSocket.getInstance().reconnect();
            }

            @Override
            public void onConnectFailed() {
                HLLoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(HLLoginActivity.this, "IM連線失敗", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onLoginSuccess() {
                Intent intent = new Intent();
                intent.setClass(HLLoginActivity.this, HLMainActivity.class);
                startActivity(intent);

                // Stored so later logins in loginAccount and signUpAccount skip the policy page.
                AppPreferences.getInstance(HLApplication.getInstance()).put("needPolicy", "1");

                finish();

                // The listener is cleared and the flag reset so onDestroy does not clear it a
                // second time.
                ChatSocket.getInstance().setStateListener(null);
                imListenerSet = false;
            }

            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
                // Only this exact message still opens the main screen; other failures leave the
                // user here.
                if (errorMsg.equals("you shut down a user!!")) {
                    Intent intent = new Intent();
                    intent.setClass(HLLoginActivity.this, HLMainActivity.class);
                    startActivity(intent);

                    finish();

                    ChatSocket.getInstance().setStateListener(null);
                    imListenerSet = false;
                }
            }
        });
        // Marks the listener as installed so onDestroy removes it if the activity is destroyed
        // before a login result.
        imListenerSet = true;
        // connect() and login() run on their own thread, not the main thread. The listener
        // above is installed before they start, so it sees every state change they cause.
        new Thread(new Runnable() {
            public void run() {
                ChatSocket.getInstance().connect();
                ChatSocket.getInstance().login();
            }
        }).start();
    }

    /**
     * Removes this activity's listener from the ChatSocket singleton only if a login flow set one
     * and no outcome has cleared it.
     */
    @Override
    protected void onDestroy() {
        if (imListenerSet) {
            ChatSocket.getInstance().setStateListener(null);
        }
        super.onDestroy();
    }

    /**
     * Refreshes every page first, which for PolicyPage resets the agree button and restarts its
     * three-second delay.
     */
    @Override
    public void onBackPressed() {
        for (BaseItemView page : pages) {
            page.refresh();
        }
        switch (viewPager.getCurrentItem()) {
            case PAGE_OPTIONS:
                super.onBackPressed();
                break;
            case PAGE_MOBILE:
                viewPager.setCurrentItem(PAGE_OPTIONS, true);
                break;
            case PAGE_POLICY:
                viewPager.setCurrentItem(PAGE_OPTIONS, false);
                break;
            case PAGE_NAME:
                // There is no break, so this case falls into the next one and the pager is set to
                // the name page, keeping the user there.
                Toast.makeText(this, "請輸入暱稱", Toast.LENGTH_SHORT).show();
            case PAGE_BIRTHDAY:
                viewPager.setCurrentItem(PAGE_NAME, false);
                break;
        }
    }

    /**
     * Reads device info at once if READ_PHONE_STATE is held; otherwise asks with request code 100,
     * and the answer arrives in onPermissionsGranted or onPermissionsDenied.
     */
    private void requestPhonePermission() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            readDeviceInfo();
        } else {
            EasyPermissions.requestPermissions(this, "需要權限",
                    100, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back into this activity's
        // PermissionCallbacks methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        readDeviceInfo();
    }

    /**
     * Only a permanent denial constructs PermissionRationaleDialog; an ordinary denial does
     * nothing, and the login icons ask again on the next tap.
     */
    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new PermissionRationaleDialog(HLLoginActivity.this, list);
        }
    }

    /**
     * Sets permissionGranted before checking the permission, then fills imei from the
     * TelephonyManager, the app version from the package info and the OS version from
     * Build.VERSION.RELEASE.
     */
    private void readDeviceInfo() {
        permissionGranted = true;
        TelephonyManager mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        imei = mTm.getDeviceId();

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = packageInfo.versionName;
        osVersion = Build.VERSION.RELEASE;
    }

    /**
     * A touch that reaches the activity itself hides the soft keyboard on ACTION_DOWN; any
     * exception here is swallowed and normal touch handling continues.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

                if (view.getContext() != null) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }

        return super.onTouchEvent(event);
    }

    /**
     * Shows the given layout and hides it when the 2000 ms timer finishes; onTick does nothing.
     */
    private void showErrorTemporarily(final RelativeLayout layout) {
        layout.setVisibility(View.VISIBLE);
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                layout.setVisibility(View.GONE);
            }

        }.start();
    }

    /**
     * Substrings banned in nicknames; matching uses each constant's name and is case-sensitive, so
     * each letter-case variant is listed as its own constant.
     */
    public enum ForbiddenWord {
        雞巴, 雞八, 肛門, 口交, 肛交,
        屁眼, 包皮, 陰道, 陰蒂, 陰莖,
        睪丸, 性交, 勃起, 陽萎, 早洩,
        陽具, 馬眼, 屌, 幹你娘, 幹妳娘,
        幹您娘, 雞掰, 操你媽, 操妳媽, 操您媽,
        去你媽, 他媽的, 她媽的, FUCK, Fuck,
        fuck, ASSHOLE, Asshole, asshole, SMEETH,
        Smeeth, smeeth, SmeetH, 私覓, GM,
        gm, Gm, gM, 官方, 客服,
        SG, sg, Sg, sG, 水鑽,
        星鑽, 魅幣;
    }

    // Flags the nickname when it contains a forbidden word or a special character
    private void checkNickname(String nickname) {
        // Ends with nicknameBanned true if any word occurs in the nickname or the pattern matches.
        // Each word that is absent runs the pattern again, and a clean pass sets false until a
        // later word matches.
        ForbiddenWord[] keys = ForbiddenWord.values();
        for (ForbiddenWord key : keys) {
            if (nickname.indexOf(key.toString()) != -1) {
                nicknameBanned = true;
                break;
            } else {
                // One character class of a space, ASCII punctuation and full-width punctuation; a
                // single occurrence bans the name. Letters, digits, '-' and '_' are not in the
                // class.
                String regEx = "[ `~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(nickname);
                if (m.find()) {
                    nicknameBanned = true;
                    break;
                } else {
                    nicknameBanned = false;
                }
            }
        }
    }

    /**
     * Null until the matching popup row is picked; dateWatcher treats a null birthYear as not
     * picked.
     */
    private String birthDay, birthMonth, birthYear;
    /**
     * Defaults to "1", the value the male icon sets.
     */
    private String gender = "1";

    private String extraInfo = "";

    /**
     * volatile, so a write from a ChatSocket listener callback on any thread is seen by onDestroy.
     */
    private volatile boolean imListenerSet = false;
}
