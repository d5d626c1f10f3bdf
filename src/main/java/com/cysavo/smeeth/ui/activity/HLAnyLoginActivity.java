/*
 * Runs the sign-in screen. On creation it asks the server for version and configuration data, then
 * shows the four-digit password pad, replays the saved account, or shows the login choices. Phone,
 * Google and Facebook sign-ins each end in an ApiClient registration call, and handleLoginResponse
 * copies the response into SessionStore. A missing nickname or gender sends the user through the
 * terms, nickname and birthday/gender pages before the chat socket login opens the main screen.
 * The seven view groups act as pages switched by the show methods, and fields set just before each
 * request carry state into the asynchronous callbacks.
 */
package com.cysavo.smeeth.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.DeviceInfo;
import com.cysavo.smeeth.logic.GoogleClientHolder;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.BirthdayAdapter;
import com.cysavo.smeeth.logic.adapter.CountryCodeAdapter;
import com.cysavo.smeeth.logic.listener.CountryCodeSelectListener;
import com.cysavo.smeeth.logic.listener.ValueCallback;
import com.cysavo.smeeth.logic.page.ShortAltFactory;
import com.cysavo.smeeth.logic.page.ShortFactory;
import com.cysavo.smeeth.logic.xmltool.HLConstraintRadioGroup;
import com.cysavo.smeeth.logic.xmltool.HLEditText;
import com.cysavo.smeeth.ui.HLMainActivity;
import com.cysavo.smeeth.ui.PolicyDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.VersionDownloadDialogFragment;
import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;

import api.model.Credentials;
import api.model.ValueHolder;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 설명        : 로그인 액티비티
 */
public class HLAnyLoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, CountryCodeSelectListener {
    private View loginSelectGroup;               /** 로그인 선택 그룹 */
    private View loginAgreeGroup;                /** 로그인 동의 그룹 */
    private View termsServiceGroup;              /** 이용 약관 그룹 */
    private View nicknameInputGroup;             /** 닉네임 입력 그룹 */
    private View phoneNumberLoginGroup;          /** 폰번호로 로그인 그룹 */
    private View informationInputGroup;          /** 정보 입력 그룹 */
    private View passwordInputGroup;             /** 패스워드 입력 그룹 */
    private ImageView loginBackground;               /** 백그라운드 이미지 */
    private ImageView googleLoginIcon;               /** 구글 로그인 아이콘 */
    private ImageView phoneNumberLoginIcon;               /** 폰번호로 로그인 아이콘 */
    private ImageView facebookLoginIcon;               /** 페이스북 로그인 아이콘 */
    private ImageView loginWelcome;               /** 웰컴 이미지*/
    private ImageView toolbarBack;               /** 백버튼 이미지 */
    private ImageView phoneNumberLoginBack;               /** 폰번호로 로그인, 백버튼 */
    private ImageView countryCodeArrow;               /** 폰번호로 로그인, 국가 번호 확장/축소 방향 */
    private ImageView nicknameInputLogo;               /** 닉네임 입력, 스미스 로고 이미지 */
    private ImageView nicknameInputPicture;               /** 닉네임 입력, 닉네임 이미지 */
    private ImageView informationInputLogo;               /** 정보 입력, 스미스 로고 이미지 */
    private ImageView birthdayPicture;               /** 정보 입력, 생년월일 이미지 */
    private ImageView birthdayYearArrow;               /** 정보 입력, 년도 다운 화살표 */
    private ImageView genderPicture;               /** 정보 입력, 성별 이미지 */
    private ImageView birthdayMonthArrow;               /** 정보 입력, 월 다운 화살표 */
    private ImageView birthdayDayArrow;               /** 정보 입력, 일 다운 화살표 */
    private ImageView passwordBackspaceIcon;               /** 패스워드 입력, 백스페이스 이미지 */
    private TextView facebookLoginText;               /** 페이스북 로그인 버튼 */
    private TextView phoneNumberLoginText;               /** 폰번호로 로그인 버튼 */
    private TextView googleLoginText;               /** 구글 로그인 버튼 */
    private AppCompatTextView termsOfServiceText;               /** 이용약관 텍스트 */
    private AppCompatTextView privacyPolicyText;               /** 개인 정보 보호 텍스트 */
    private TextView termsServiceText;               /** 이용 약관 */
    private TextView termsServiceConfirm;               /** 이용 약관 확인 버튼 */
    private TextView countryCodeShow;               /** 국가 번호 */
    private TextView countryCodeSelect;               /** 국가 번호 선택 버튼 */
    private TextView verificationCodeSend;               /** 인증 받기 버튼 */
    private TextView phoneNumberLogin;               /** 로그인 버튼 */
    private TextView nicknameNextStep;               /** 닉네임 다음단계 버튼 */
    private TextView birthdayMonth;               /** 월 */
    private TextView birthdayYear;               /** 년도 */
    private TextView birthdayDay;               /** 일 */
    private TextView informationInputFinish;               /** 정보 입력 마침 */
    private TextView dataSelectGroup;               /** 정보 선택 */
    private TextView dataSelectShow;               /** 정보 선택 표시 */
    private TextView dataSelectConfirm;               /** 정보 선택 컨펌 */
    private TextView passwordRoundOne;               /** 패스워드 입력 표시 */
    private TextView passwordRoundTwo;               /** 패스워드 입력 표시 */
    private TextView passwordRoundThree;               /** 패스워드 입력 표시 */
    private TextView passwordRoundFour;               /** 패스워드 입력 표시 */
    private TextView keypadOne;               /** 키패드 1 */
    private TextView keypadTwo;               /** 키패드 2 */
    private TextView keypadThree;               /** 키패드 3 */
    private TextView keypadFour;               /** 키패드 4 */
    private TextView keypadFive;               /** 키패드 5 */
    private TextView keypadSix;               /** 키패드 6 */
    private TextView keypadSeven;               /** 키패드 7 */
    private TextView keypadEight;               /** 키패드 8 */
    private TextView keypadNine;               /** 키패드 9 */
    private TextView keypadAdvanced;               /** 키패드 고급 */
    private TextView keypadZero;               /** 키패드 0 */
    private TextView keypadBackspace;               /** 키패드 백스페이스 글자 버튼 */
    private LoginButton facebookLoginButton;               /** 페이스북 로그인 버튼 */
    private HLEditText phoneNumberInput;               /** 폰번호 입력 */
    private HLEditText verificationCodeInput;               /** 인증번호 입력 */
    private HLEditText nicknameInput;               /** 닉네임 입력 */
    private CardView countryCodeCard;               /** 국가 번호 카드뷰 */
    private RecyclerView countryCodeList;               /** 국가 번호 리사이클러뷰 */
    private RecyclerView dataSelectList;               /** 정보 선택 리사이클러뷰 */
    private HLConstraintRadioGroup genderGroup;               /** 성별 선택 */
    private ProgressBar loginLoading;               /** 인증 받기 로딩 */
    private ProgressBar nicknameLoading;               /** 닉네임 입력 로딩 */
    private ProgressBar informationLoading;               /** 정보 입력 로딩 */
    private GoogleApiClient googleApiClient;                   /** 구글 클라이언트 */
    private GoogleSignInOptions googleSignInOptions;                   /** 구글 로그인 옵션 */
    private GoogleSignInAccount googleSignInAccount;        /** 구글 로그인 데이터 홀더 */
    private CallbackManager callbackManager;                 /** 페이스북 콜백 매니저 */
    private LoginManager loginManager;                    /** 페이스북 로그아웃 및 액세스 토큰 매니저 */
    private AccessToken accessToken;                        /** 페이스북 액세스 토큰 */
    private Disposable loginDisposable;                               /** RxJava2 글로벌 disposable */
    private Disposable passwordDisposable;                               /** RxJava2 패스워드 완료 disposable */
    private AsyncHttpClient asyncHttpClient;                         /** 아이피 조회용 HTTP 클라이언트 */
    private CountryCodeAdapter countryCodeAdapter;                     /** 국가 번호 어댑터 */
    private BirthdayAdapter birthdayAdapter;                        /** 생일 선택 어댑터 */
    private NoticeToast noticeToast;  /** Alert을 표시하기 위한 Toast View Object */
    private TextView noticeText;     /** Alert을 표시하기 위한 Toast 메시지 TextView */
    private Observable<String> ipObservable;     /** 아이피 조회 소스 옵저버블 */
    private Observable<String> advertisingIdObservable;     /** AD_ID 조회 소스 옵저버블 */
    /**
     * Starts at 999 so no typed number matches the required length and the send and login buttons
     * stay grey. setCountryCode stores the first country's real length when the version response
     * arrives.
     */
    private int phoneLength = 999;                              /** 국가 설정 폰번호 길이 */
    private String storeUrl;                                 /** 버전 업데이트용 스토어 URL */
    private String phoneCode;                                 /** 국가 설정 폰 코드 */
    private String gender = "0";                           /** 성별 설정 */
    /**
     * Holds "year", "month" or "day" once the matching field is tapped. birthSelectListener and
     * dataSelectConfirmClick branch on it, and the empty start value sends both to their default
     * branches, which clear the date.
     */
    private String selectType = "";                            /** 정보 입력 년도, 월, 일 고정값 */
    private String birthYear = "";                            /** 정보 입력 년도 */
    private String birthMonth = "";                            /** 정보 입력 월 */
    private String birthDay = "";                            /** 정보 입력 일 */
    private String regisType = "";                            /** SNS 타입 */
    /**
     * Set in the Rx onNext just before the register call, so registerCallback or
     * googleRegisterCallback can write it to the "smeeth" preferences after success. The phone and
     * SNS fields below are handled the same way.
     */
    private String memberId = "";                            /** 폰번호 및 SNS ID */
    private String snsLink = "";                            /** SNS 링크 */
    private String snsName = "";                            /** SNS 이름 */
    private String snsMail = "";                            /** SNS 메일 */
    private String snsFaceUrl = "";                            /** SNS 페이스 URL */
    private String phoneCountry = "";                            /** 국가 설정 국가 코드 */
    private String phoneVerification = "";                            /** 폰번호 인증번호 */
    /**
     * Grows by one digit per keypad press in inputPassword. passwordCompleteObserver compares it
     * with the stored USER_PASSWORD and resets it to empty on a mismatch.
     */
    private String password = "";                            /** 패스워드 */
    private boolean googleConnecting = false;                        /** 구글 접속 중 */
    /**
     * Becomes true only in countdownEnableConsumer, three seconds after handleLoginResponse shows
     * the terms page. continueClick ignores taps while it is false.
     */
    private boolean termsConfirmEnabled = false;                        /** 이용 약관 확인 버튼 활성화 여부 */
    /**
     * Each of these three stays true until dataSelectConfirmClick confirms that part of the date.
     * updateFinishButton and passwordLoginClick require all three to be false and a gender other
     * than "0".
     */
    private boolean yearUnselected = true;                        /** 년도 미선택 여부*/
    private boolean monthUnselected = true;                        /** 월 미선택 여부*/
    private boolean dayUnselected = true;                        /** 일 미선택 여부*/
    /**
     * Used only around phone login. loginWithPhone returns early while it is true, and
     * registerCallback clears it on both success and error.
     */
    private boolean loginInProgress = false;                        /** 버튼 연타 플래그 */
    private boolean countryCodeExpanded = false;                        /** 국가 번호 선택뷰 상태 */
    /**
     * Filled by readDeepLink from query parameters and handed to the main activity as intent
     * extras in sessionListener.onLoginSuccess.
     */
    private Bundle extras = new Bundle();    /** 메인 화면 전달 데이터 */

    /**
     * EditText 영역 밖을 터치하면 키패드 숨기기
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // EditText 이외의 다른 View에서 Touch Down 이벤트가 발생되면 키패드를 비활성화 한다.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // getCurrentFocus may return null or a view that is not an EditText. isEditTouched
            // returns false for both, so hideSoftInput is only reached with a real EditText.
            View v = getCurrentFocus();

            if (this.isEditTouched(v, ev)) {
                this.hideSoftInput(v.getWindowToken());
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch that
        // caused it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 페이스북 콜백 전달 및 구글 로그인 결과 처리
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, because the Facebook LoginButton
        // delivers its outcome to facebookLoginCallback through this callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // 3 is the request code googleLoginClick passes to startActivityForResult for the Google
        // sign-in intent.
        if (3 == requestCode) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed or cancelled Google sign-in is dropped without a message, and the current
            // page stays as it was.
            if (result.isSuccess()) {
                googleSignInAccount = result.getSignInAccount();

                // Google accounts take the SNS path with type "3" and an empty link.
                // String.valueOf turns a null id, name, email or photo URL into the text "null"
                // rather than an empty string.
                this.loginWithSns(
                    "3",
                    String.valueOf(googleSignInAccount.getId()),
                    "",
                    String.valueOf(googleSignInAccount.getDisplayName()),
                    String.valueOf(googleSignInAccount.getEmail()),
                    String.valueOf(googleSignInAccount.getPhotoUrl())
                );
            }
        }
    }

    /**
     * 액티비티 생성
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. initialize binds views and builds the adapters and observables before
        // initListeners subscribes to them, and checkVersion's asynchronous response later fills
        // the country list and picks the first page.
        this.setContentView(R.layout.activity_any_login);
        this.initWindow();
        this.initialize();
        this.initListeners();
        this.checkVersion();
    }

    /**
     * 백버튼 동작
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back from the password, terms and phone pages goes to login choices, from the nickname
        // page to terms, and from the information page to nickname.
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // 패스워드 화면이면 항상 로고 화면으로 반환
            if (this.passwordInputGroup.getVisibility() == View.VISIBLE) {
                this.showLoginSelect();
                return true;
            }

            if (this.termsServiceGroup.getVisibility() == View.VISIBLE) {
                this.showLoginSelect();
                return true;
            }

            // The nickname page steps back to terms rather than to login choices, following the
            // order terms → nickname → information.
            if (this.nicknameInputGroup.getVisibility() == View.VISIBLE) {
                this.showTermsService();
                return true;
            }

            if (this.phoneNumberLoginGroup.getVisibility() == View.VISIBLE) {
                this.showLoginSelect();
                return true;
            }

            if (this.informationInputGroup.getVisibility() == View.VISIBLE) {
                this.showNicknameInput();
                return true;
            }
        }

        // Any other key, or back on a page not matched above, returns false without calling
        // super.onKeyUp.
        return false;
    }

    /**
     * 구글 접속 중이면 구글 클라이언트 해제
     */
    @Override
    protected void onPause() {
        super.onPause();
        // googleConnecting is set only by googleLoginClick and is never cleared. Once a Google
        // attempt has started, every pause stops auto-management and disconnects the held client,
        // including the pause caused by opening the sign-in activity.
        if(this.googleConnecting) {
            GoogleClientHolder.getInstance().getClient().stopAutoManage(this);
            GoogleClientHolder.getInstance().getClient().disconnect();
        }
    }

    /**
     * 구글 클라이언트 연결 중단
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * 구글 클라이언트 연결
     */
    @Override
    public void onConnected(Bundle data) {

    }

    /**
     * 국가 번호 선택
     */
    @Override
    public void onCountryCodeSelect(String phoneCountry, String phoneCode, int phoneLength) {
        // CountryCodeAdapter calls this when a row is tapped, because initListeners registers this
        // activity as its listener. setCountryCode also collapses the list.
        this.setCountryCode(phoneCountry, phoneCode, phoneLength);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * The Disposables returned by subscribe are discarded, which is why the CheckResult lint
     * warning is suppressed. The subscriptions stay active as long as the views exist.
     */
    @SuppressLint("CheckResult")
    private void initListeners() {

        // Each button's click stream lets through only the first tap per second, so a double tap
        // cannot start two sign-ins or open two dialogs.
        RxView.clicks(phoneNumberLoginText).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.phoneLoginButtonClick);
        RxView.clicks(googleLoginText).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.googleLoginClick);
        RxView.clicks(facebookLoginText).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.facebookButtonClick);
        RxView.clicks(termsOfServiceText).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.termsClick);
        RxView.clicks(privacyPolicyText).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.privacyClick);
        RxView.clicks(termsServiceConfirm).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.continueClick);
        RxView.clicks(phoneNumberLoginBack).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.backClick);
        RxView.clicks(countryCodeSelect).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.expandCountryClick);
        RxView.clicks(verificationCodeSend).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.sendCodeClick);
        RxView.clicks(phoneNumberLogin).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.verifyClick);
        RxView.clicks(nicknameNextStep).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.nicknameNextClick);
        RxView.clicks(informationInputFinish).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.passwordLoginClick);
        RxView.clicks(toolbarBack).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.informationBackClick);
        RxView.clicks(birthdayYear).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.yearClick);
        RxView.clicks(birthdayMonth).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.monthClick);
        RxView.clicks(birthdayDay).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.dayClick);
        RxView.clicks(dataSelectConfirm).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.dataSelectConfirmClick);
        RxView.clicks(dataSelectShow).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.dataSelectNoopClick);
        RxView.clicks(informationInputGroup).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.dataSelectHideClick);
        // Digit keys are not throttled, so every press of a fast PIN entry is counted. The
        // forgot-password and backspace keys keep the one-second throttle.
        RxView.clicks(keypadOne).subscribe(this.passwordOneClick);
        RxView.clicks(keypadTwo).subscribe(this.passwordTwoClick);
        RxView.clicks(keypadThree).subscribe(this.passwordThreeClick);
        RxView.clicks(keypadFour).subscribe(this.passwordFourClick);
        RxView.clicks(keypadFive).subscribe(this.passwordFiveClick);
        RxView.clicks(keypadSix).subscribe(this.passwordSixClick);
        RxView.clicks(keypadSeven).subscribe(this.passwordSevenClick);
        RxView.clicks(keypadEight).subscribe(this.passwordEightClick);
        RxView.clicks(keypadNine).subscribe(this.passwordNineClick);
        RxView.clicks(keypadAdvanced).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.passwordResetClick);
        RxView.clicks(keypadZero).subscribe(this.passwordZeroClick);
        RxView.clicks(keypadBackspace).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(this.passwordBackspaceClick);
        // A throttle window of zero passes every text change. RxTextView also emits the current
        // text on subscribe, so each watcher computes its button state once at start.
        RxTextView.textChanges(verificationCodeInput).throttleFirst(0L, TimeUnit.MILLISECONDS).subscribe(this.verificationTextWatcher);
        RxTextView.textChanges(phoneNumberInput).throttleFirst(0L, TimeUnit.MILLISECONDS).subscribe(this.phoneTextWatcher);
        RxTextView.textChanges(nicknameInput).throttleFirst(0L, TimeUnit.MILLISECONDS).subscribe(this.nicknameTextWatcher);
        verificationCodeInput.setOnEditorActionListener(this.verificationEditorListener);
        nicknameInput.setOnEditorActionListener(this.nicknameEditorListener);
        // facebookButtonClick clicks this LoginButton from code. Its result reaches
        // facebookLoginCallback through callbackManager in onActivityResult.
        facebookLoginButton.registerCallback(callbackManager, this.facebookLoginCallback);
        countryCodeAdapter.setListener(this);
        genderGroup.setOnCheckedChangeListener(this.genderChangeListener);
        birthdayAdapter.setListener(this.birthSelectListener);
    }

    private void loadImages() {

        // This is the same background that loginWithSavedAccount loads. The version and
        // registration callbacks later swap in background_light.
        Glide.with(this).load(R.drawable.background_light_smeeth).into(loginBackground);
        Glide.with(this).load(R.drawable.login_google_white).into(googleLoginIcon);
        Glide.with(this).load(R.drawable.login_phone_number_white).into(phoneNumberLoginIcon);
        Glide.with(this).load(R.drawable.login_facebook_white).into(facebookLoginIcon);
        Glide.with(this).load(R.drawable.welcome_white).into(loginWelcome);
        Glide.with(this).load(R.drawable.toolbar_back).into(phoneNumberLoginBack);
        Glide.with(this).load(R.drawable.arrow_white_down).into(countryCodeArrow);
        Glide.with(this).load(R.drawable.smeeth_logo_white).into(nicknameInputLogo);
        Glide.with(this).load(R.drawable.nickname_white).into(nicknameInputPicture);
        Glide.with(this).load(R.drawable.smeeth_logo_white).into(informationInputLogo);
        Glide.with(this).load(R.drawable.gender_white_male_female).into(genderPicture);
        Glide.with(this).load(R.drawable.birthday_white).into(birthdayPicture);
        Glide.with(this).load(R.drawable.arrow_white_down).into(birthdayYearArrow);
        Glide.with(this).load(R.drawable.arrow_white_down).into(birthdayMonthArrow);
        Glide.with(this).load(R.drawable.arrow_white_down).into(birthdayDayArrow);
        Glide.with(this).load(R.drawable.toolbar_back).into(toolbarBack);
        Glide.with(this).load(R.drawable.backspace_white).into(passwordBackspaceIcon);
    }

    private void initNoticeToast() {

        // Built once per activity. showNotice reuses this toast and its TextView for every
        // message.
        NoticeToast.Builder builder = new NoticeToast.Builder(this);
        builder.setGravity(Gravity.CENTER, 0, 0);
        builder.setLayout(R.layout.view_toast_notice);
        this.noticeToast = builder.build();
        this.noticeText = (TextView) noticeToast.findViewById(R.id.tvVtn_NoticeText);
    }

    /**
     * Without a launching URI nothing is stored, and SessionStore's link fields keep whatever they
     * held.
     */
    private void readDeepLink() {

        Uri uri                 = this.getIntent().getData();

        if (uri == null) {
            return;
        }

        // getQueryParameter gives null for a missing key. String.valueOf below turns a null link
        // type into the text "null", which falls to the default case instead of throwing in the
        // switch.
        SessionStore.setOtherId(uri.getQueryParameter("otherid"));
        SessionStore.setLinkType(uri.getQueryParameter("type"));

        switch (String.valueOf(SessionStore.getLinkType())) {

            // Type "6" passes on only dy_id, and type "7" adds count. These extras reach the main
            // screen through onLoginSuccess.
            case "6" :
                this.extras.putString("dy_id", uri.getQueryParameter("dy_id"));
                break;

            case "7" :
                this.extras.putString("dy_id", uri.getQueryParameter("dy_id"));
                this.extras.putString("count", uri.getQueryParameter("count"));
                break;

            default  :
                break;
        }
    }

    /**
     * Shows the grey background until a gender is chosen and year, month and day are all
     * confirmed, then the gradient. passwordLoginClick applies the same four checks, so the colour
     * shows whether a tap will submit.
     */
    private void updateFinishButton() {

        if ("0".equals(this.gender)) {
            informationInputFinish.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_b8b8b8_radius18));
            return;
        }

        if (this.yearUnselected) {
            informationInputFinish.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_b8b8b8_radius18));
            return;
        }

        if (this.monthUnselected) {
            informationInputFinish.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_b8b8b8_radius18));
            return;
        }

        if (this.dayUnselected) {
            informationInputFinish.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_b8b8b8_radius18));
            return;
        }

        informationInputFinish.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_gradation_ff9b60_ff11b4_radius18_angle0));
    }

    /**
     * The button turns dark only when the phone text length equals phoneLength and the code has
     * exactly 4 characters. For example, with phoneLength 10, ten digits plus "1234" qualify.
     * verifyClick and the editor listener check the same two lengths.
     */
    private void updateLoginButton() {

        if (phoneNumberInput.getText() == null) {
            return;
        }

        if (verificationCodeInput.getText() == null) {
            return;
        }

        if (this.phoneLength == phoneNumberInput.getText().length() && 4 == verificationCodeInput.getText().length()) {
            phoneNumberLogin.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_2c201c_radius18));
            return;
        }

        phoneNumberLogin.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_b8b8b8_radius18));
    }

    /**
     * Like the other show methods, this sets every one of the seven groups explicitly, so the
     * result does not depend on which page was visible before.
     */
    private void showInformationInput() {
        passwordInputGroup.setVisibility(View.GONE);
        termsServiceGroup.setVisibility(View.GONE);
        loginSelectGroup.setVisibility(View.GONE);
        loginAgreeGroup.setVisibility(View.GONE);
        phoneNumberLoginGroup.setVisibility(View.GONE);
        nicknameInputGroup.setVisibility(View.GONE);
        informationInputGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Login choices keep the terms and privacy links in loginAgreeGroup visible. The phone and
     * terms pages do too, while the nickname, information and password pages hide them.
     */
    private void showLoginSelect() {
        passwordInputGroup.setVisibility(View.GONE);
        termsServiceGroup.setVisibility(View.GONE);
        loginSelectGroup.setVisibility(View.VISIBLE);
        loginAgreeGroup.setVisibility(View.VISIBLE);
        phoneNumberLoginGroup.setVisibility(View.GONE);
        nicknameInputGroup.setVisibility(View.GONE);
        informationInputGroup.setVisibility(View.GONE);
    }

    private void showNicknameInput() {
        passwordInputGroup.setVisibility(View.GONE);
        termsServiceGroup.setVisibility(View.GONE);
        loginSelectGroup.setVisibility(View.GONE);
        loginAgreeGroup.setVisibility(View.GONE);
        phoneNumberLoginGroup.setVisibility(View.GONE);
        nicknameInputGroup.setVisibility(View.VISIBLE);
        informationInputGroup.setVisibility(View.GONE);
    }

    private void showPhoneNumberLogin() {
        // Clearing both inputs fires the text watchers, which recompute the send and login button
        // backgrounds for the empty text.
        phoneNumberInput.setText("");
        verificationCodeInput.setText("");
        passwordInputGroup.setVisibility(View.GONE);
        termsServiceGroup.setVisibility(View.GONE);
        loginSelectGroup.setVisibility(View.GONE);
        loginAgreeGroup.setVisibility(View.VISIBLE);
        phoneNumberLoginGroup.setVisibility(View.VISIBLE);
        nicknameInputGroup.setVisibility(View.GONE);
        informationInputGroup.setVisibility(View.GONE);
    }

    private void showTermsService() {
        passwordInputGroup.setVisibility(View.GONE);
        termsServiceGroup.setVisibility(View.VISIBLE);
        loginSelectGroup.setVisibility(View.GONE);
        loginAgreeGroup.setVisibility(View.VISIBLE);
        phoneNumberLoginGroup.setVisibility(View.GONE);
        nicknameInputGroup.setVisibility(View.GONE);
        informationInputGroup.setVisibility(View.GONE);
    }

    /**
     * Copies SessionStore's current user id and session token into the shared chat client before
     * connecting.
     */
    private void startChatLogin() {
        ChatSocketClient.getInstance().setUserId(SessionStore.getUserId());
        ChatSocketClient.getInstance().setToken(SessionStore.getSessionToken());

        // Fetching the server URL and opening the socket run on a new plain thread, off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatSocketClient.getInstance().fetchServerUrl();
                ChatSocketClient.getInstance().openSocket();
            }
        }).start();

        // sessionListener drives the rest: onConnected sends the login message, and onLoginSuccess
        // opens the main activity and clears this listener.
        ChatSocketClient.getInstance().setConnectionListener(this.sessionListener);
    }

    /**
     * 화면 초기화
     */
    private void initialize() {
        // readDeepLink only reads the intent and fills extras, so it can run before the views are
        // bound. Every later step here needs bindViews to have run.
        this.readDeepLink();
        this.bindViews();
        this.loadImages();
        // initFacebookLogin needs facebookLoginButton, and the two list setups need their
        // RecyclerViews, all bound just above.
        this.initFacebookLogin();
        this.initCountryCodeList();
        this.initBirthdayList();
        this.initNoticeToast();
        this.asyncHttpClient = new AsyncHttpClient();
        // Observable.create is cold. Each zip in loginWithPhone or loginWithSns subscribes again,
        // so every login attempt fetches the IP and advertising id anew.
        this.ipObservable = Observable.create(this.ipSource);
        this.advertisingIdObservable = Observable.create(this.advertisingIdSource);
        this.termsServiceText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // keypadAdvanced is the forgot-password key on the PIN pad, and passwordResetClick handles
        // its taps.
        this.keypadAdvanced.setText(getResources().getString(R.string.forgetPassword));
    }

    /**
     * 국가번호 셋팅
     */
    private void initCountryCodeList() {
        this.countryCodeAdapter = new CountryCodeAdapter(this);
        // A grid with one column works as a plain vertical list.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 1);
        countryCodeList.setLayoutManager(linearLayoutManager);
        countryCodeList.setAdapter(countryCodeAdapter);
        countryCodeList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * 페이스북 로그인 객체 생성
     */
    private void initFacebookLogin() {

        // 페이스북 콜백 매니저 생성
        callbackManager = CallbackManager.Factory.create();

        // 페이스북 읽기 권한 추가
        facebookLoginButton.setPermissions(Collections.singletonList("email"));

        loginManager = LoginManager.getInstance();
        // Clears any current Facebook login every time this screen is created.
        loginManager.logOut();
    }

    /**
     * 화면 요소 매핑
     */
    private void bindViews() {
        // Every later setup step and listener depends on these lookups, so this must run first
        // within initialize.
        loginSelectGroup = findViewById(R.id.iAalLoginSelectGroup);
        loginAgreeGroup = findViewById(R.id.iAalLoginAgreeGroup);
        termsServiceGroup = findViewById(R.id.iAalTermsServiceGroup);
        nicknameInputGroup = findViewById(R.id.iAalNicknameInputGroup);
        phoneNumberLoginGroup = findViewById(R.id.iAalPhoneNumberLoginGroup);
        informationInputGroup = findViewById(R.id.iAalInformationInputGroup);
        passwordInputGroup = findViewById(R.id.iAalPasswordInputGroup);
        loginBackground = findViewById(R.id.ivAalLoginBackground);
        googleLoginIcon = findViewById(R.id.ivVlsGoogleLoginIcon);
        phoneNumberLoginIcon = findViewById(R.id.ivVlsPhoneNumberLoginIcon);
        facebookLoginIcon = findViewById(R.id.ivVlsFacebookLoginIcon);
        toolbarBack = findViewById(R.id.ivVtsToolbarBack);
        phoneNumberLoginBack = findViewById(R.id.ivVplPhoneNumberLoginBack);
        loginWelcome = findViewById(R.id.ivVlsLoginWelcome);
        countryCodeArrow = findViewById(R.id.ivVplCountryCodeArrow);
        nicknameInputLogo = findViewById(R.id.ivVniNicknameInputLogo);
        nicknameInputPicture = findViewById(R.id.ivVniNicknameInputPicture);
        informationInputLogo = findViewById(R.id.ivViiInformationInputLogo);
        birthdayPicture = findViewById(R.id.ivViiBirthdayPicture);
        genderPicture = findViewById(R.id.ivViiGenderPicture);
        birthdayYearArrow = findViewById(R.id.ivViiBirthdayInputYearDownArrow);
        birthdayMonthArrow = findViewById(R.id.ivViiBirthdayInputMonthDownArrow);
        birthdayDayArrow = findViewById(R.id.ivViiBirthdayInputDayDownArrow);
        passwordBackspaceIcon = findViewById(R.id.ivVpiInputBackspace);
        facebookLoginText = findViewById(R.id.tvVlsFacebookLoginGroup);
        phoneNumberLoginText = findViewById(R.id.tvVlsPhoneNumberLoginGroup);
        googleLoginText = findViewById(R.id.tvVlsGoogleLoginGroup);
        termsOfServiceText = findViewById(R.id.tvVlaLoginAgreeTermsService);
        privacyPolicyText = findViewById(R.id.tvVlaLoginAgreePrivacyPolicy);
        termsServiceConfirm = findViewById(R.id.tvVtsTermsServiceConfirm);
        termsServiceText = findViewById(R.id.tvVtsTermsServiceText);
        countryCodeShow = findViewById(R.id.tvVplCountryCodeShow);
        countryCodeSelect = findViewById(R.id.tvVplCountryCodeSelect);
        verificationCodeSend = findViewById(R.id.tvVplVerificationCodeSend);
        phoneNumberLogin = findViewById(R.id.tvVplPhoneNumberLogin);
        nicknameNextStep = findViewById(R.id.tvVniNicknameInputNextStep);
        birthdayYear = findViewById(R.id.tvViiBirthdayInputYear);
        birthdayMonth = findViewById(R.id.tvViiBirthdayInputMonth);
        birthdayDay = findViewById(R.id.tvViiBirthdayInputDay);
        informationInputFinish = findViewById(R.id.tvViiInformationInputFinish);
        dataSelectGroup = findViewById(R.id.tvViiDataSelectGroup);
        dataSelectShow = findViewById(R.id.tvViiDataSelectShow);
        dataSelectConfirm = findViewById(R.id.tvViiDataSelectConfirm);
        passwordRoundOne = findViewById(R.id.tvVpiPasswordInputRoundOne);
        passwordRoundTwo = findViewById(R.id.tvVpiPasswordInputRoundTwo);
        passwordRoundThree = findViewById(R.id.tvVpiPasswordInputRoundThree);
        passwordRoundFour = findViewById(R.id.tvVpiPasswordInputRoundFour);
        keypadOne = findViewById(R.id.tvVpiInputOne);
        keypadTwo = findViewById(R.id.tvVpiInputTwo);
        keypadThree = findViewById(R.id.tvVpiInputThree);
        keypadFour = findViewById(R.id.tvVpiInputFour);
        keypadFive = findViewById(R.id.tvVpiInputFive);
        keypadSix = findViewById(R.id.tvVpiInputSix);
        keypadSeven = findViewById(R.id.tvVpiInputSeven);
        keypadEight = findViewById(R.id.tvVpiInputEight);
        keypadNine = findViewById(R.id.tvVpiInputNine);
        keypadAdvanced = findViewById(R.id.tvVpiAdvanced);
        keypadZero = findViewById(R.id.tvVpiInputZero);
        keypadBackspace = findViewById(R.id.tvVpiInputBackspaceGroup);
        facebookLoginButton = findViewById(R.id.lbVlsFacebookLoginButton);
        phoneNumberInput = findViewById(R.id.aetVplPhoneNumberInput);
        verificationCodeInput = findViewById(R.id.aetVplVerificationCodeInput);
        nicknameInput = findViewById(R.id.aetVniNicknameInput);
        countryCodeCard = findViewById(R.id.cvVplCountryCodeSelect);
        countryCodeList = findViewById(R.id.rvVplCountryCodeSelect);
        dataSelectList = findViewById(R.id.rvViiDataSelect);
        genderGroup = findViewById(R.id.crgViiGenderGroup);
        loginLoading = findViewById(R.id.pbVplLoginLoading);
        nicknameLoading = findViewById(R.id.pbVniNicknameLoading);
        informationLoading = findViewById(R.id.pbViiInformationLoading);
    }

    private void initWindow() {
        // 상태바 영역까지 레이아웃 확장, 상태바 투명 처리
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 생일 셋팅
     */
    private void initBirthdayList() {
        // The same adapter serves year, month and day. The click consumers clear and refill it
        // each time, and birthSelectListener receives the tapped value.
        this.birthdayAdapter = new BirthdayAdapter(this);
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 1);
        dataSelectList.setLayoutManager(linearLayoutManager);
        dataSelectList.setAdapter(this.birthdayAdapter);
        dataSelectList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * 가상 키패드 숨기기
     */
    private void hideSoftInput(IBinder binder) {
        if (binder != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 포커스된 EditText 영역 밖을 터치했는지 여부
     */
    private boolean isEditTouched(View v, MotionEvent event) {
        // Returns true only when the focused view is an EditText and the touch lies outside its
        // rectangle in window coordinates. The comparisons are strict, so a touch exactly on an
        // edge counts as outside. Example: for an EditText at (40,300) sized 200×50, a touch at
        // (100,320) keeps the keyboard open and a touch at (100,360) hides it.
        if (v instanceof EditText) {
            int[] location = { 0, 0 };
            v.getLocationInWindow(location);    // 캡쳐된 View의 x, y 값이 설정됨.

            int x = location[0];
            int y = location[1];
            int w = v.getWidth();
            int h = v.getHeight();

            // EditText 영역을 터치한 경우.
            if (event.getX() > x && event.getX() < x + w &&
                event.getY() > y && event.getY() < y + h) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private Consumer<? super Unit>              facebookButtonClick          = new Consumer<Unit>() {
        @Override
        public void accept(Unit unused) {
            // Clicking the Facebook LoginButton starts its login flow. The outcome comes back
            // through callbackManager to facebookLoginCallback.
            facebookLoginButton.performClick();
        }
    };

    /**
     * Replays the last successful sign-in from the "smeeth" preferences written by
     * registerCallback or googleRegisterCallback. Type "1" repeats phone login with the stored
     * number, country and verification code. Types "2" and "3" share the SNS branch, and any other
     * type does nothing.
     */
    private void loginWithSavedAccount(String type) {

        Glide.with(this).load(R.drawable.background_light_smeeth).into(loginBackground);
        SharedPreferences pref = getSharedPreferences("smeeth", Context.MODE_PRIVATE);

        // Cases "2" and "3" fall through to one call. The stored m_regis_type, not the case label,
        // is passed on as the social type.
        switch (type) {
            case "1" :
                this.loginWithPhone(
                    pref.getString("m_id", ""),
                    pref.getString("m_country", ""),
                    pref.getString("m_phone_ver", "")
                );
                break;

            case "2" :

            case "3" :
                this.loginWithSns(
                    pref.getString("m_regis_type", ""),
                    pref.getString("m_id", ""),
                    pref.getString("m_fb_link", ""),
                    pref.getString("ms_name", ""),
                    pref.getString("ms_mail", ""),
                    pref.getString("m_faceURL", "")
                );
                break;

            default  :
        }
    }

    /**
     * Every notice reuses the single toast built in initNoticeToast, so a new message replaces the
     * text of one still showing.
     */
    private void showNotice(String toastMessageString) {
        this.noticeText.setText(toastMessageString);
        noticeToast.show();
    }

    /**
     * The shown text is country and code joined without a separator. The new phoneLength changes
     * what the text watchers and verifyClick accept, but the watchers are not rerun here, so
     * button colours change only on the next edit.
     */
    private void setCountryCode(String phoneCountry, String phoneCode, int phoneLength) {
        countryCodeShow.setText(phoneCountry + phoneCode);
        this.phoneLength = phoneLength;
        this.phoneCode = phoneCode;
        countryCodeList.setVisibility(View.GONE);
        countryCodeCard.setVisibility(View.GONE);
        Glide.with(this).load(R.drawable.arrow_white_down).into(countryCodeArrow);
    }

    private void checkVersion() {
        // Sends "2" and the device's MAC address value. The reply goes to versionCheckCallback,
        // which chooses the first page shown.
        ApiClient.getInstance().registerPhoneAlt("2", DeviceInfo.getInstance().getMacAddress(), this.versionCheckCallback);
    }

    private void showApiError(String errorCode, String errorMessage) {

        // No dialog is shown while the activity is finishing, or while the shared
        // ApiErrorDialogFragment instance reports one showing, so error dialogs never stack.
        if (this.isFinishing()) {
            return;
        }

        if (ApiErrorDialogFragment.getInstance().isShowing()) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("api_error_number", errorCode);
        args.putString("api_error_msg", errorMessage);

        ApiErrorDialogFragment
            .newInstance(args)
            .show(this.getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }

    /**
     * Shows the optional-update prompt only when the server sent a message and the skip key is
     * absent or empty. The dialog cannot be cancelled, so the user must choose close, which stores
     * the skip key, or update, which opens the store.
     */
    private void showUpdateDialog(String upUpdateString) {

        LocalStorage localStorage = LocalStorage.getInstance(HLApplication.getInstance());

        if (TextUtils.isEmpty(upUpdateString)) {
            return;
        }

        if (!TextUtils.isEmpty(localStorage.get("todayNotShowUploadAlertDialogKey"))) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(upUpdateString);
        builder.setCancelable(false);
        builder.setNegativeButton(this.getResources().getString(R.string.close), this.dismissUpdateListener);
        builder.setPositiveButton(this.getResources().getString(R.string.update), this.openStoreListener);
        builder.show();
    }

    /**
     * Unlike the show methods, the password group takes the caller's visibility. Passing GONE
     * leaves every group hidden until handleLoginResponse or an error path shows a page.
     */
    private void setPasswordInputVisibility(int visibility) {
        passwordInputGroup.setVisibility(visibility);
        termsServiceGroup.setVisibility(View.GONE);
        loginSelectGroup.setVisibility(View.GONE);
        loginAgreeGroup.setVisibility(View.GONE);
        phoneNumberLoginGroup.setVisibility(View.GONE);
        nicknameInputGroup.setVisibility(View.GONE);
        informationInputGroup.setVisibility(View.GONE);
    }

    /**
     * Adds each entry to the adapter, makes the first the default through setCountryCode, and
     * measures the list to size it. With more than three entries, the list and card heights are
     * set to DeviceInfo.multiply(3, countryListHeight). With three or fewer, the layout heights
     * stay as defined.
     */
    private void setCountryCodes(JSONArray phoneCodeInfo) {

        try {
            int size = phoneCodeInfo.length();

            for (int i = 0; i < size; i++) {
                JSONObject data = phoneCodeInfo.getJSONObject(i);
                // phone_length is kept as text in Credentials. Later taps get the length as an int
                // through onCountryCodeSelect.
                countryCodeAdapter.addItem(new Credentials(data.optString("phone_country"), data.optString("phone_code"), data.optString("phone_length")));

                // check first country data
                if (i == 0) {
                    // optInt gives 0 when the first entry's phone_length is missing or not
                    // numeric. No typed number has length 0, except empty input.
                    this.setCountryCode(data.optString("phone_country"), data.optString("phone_code"), data.optInt("phone_length"));
                    // measure(0, 0) passes UNSPECIFIED specs. The list is measured right after the
                    // first entry is added, and that natural height becomes countryListHeight.
                    countryCodeList.measure(0, 0);
                    this.countryListHeight = countryCodeList.getMeasuredHeight();
                }
            }

            if (size > 3) {
                countryCodeList.getLayoutParams().height = DeviceInfo.getInstance().multiply(3, this.countryListHeight);
                countryCodeCard.getLayoutParams().height = DeviceInfo.getInstance().multiply(3, this.countryListHeight);
            }

        } catch (JSONException e) {
            // A malformed entry stops the loop and shows error "15". Entries already added stay in
            // the adapter.
            this.showApiError("15", "");
        }

    }

    /**
     * Appends the digit, or nothing after a backspace, then fills the first password.length() dots
     * and leaves the rest empty. Example: "12" fills dots one and two. At exactly four digits the
     * check is scheduled. A press beyond the fourth digit lengthens the string but matches no
     * branch, so no dots change and no new check starts.
     */
    private void inputPassword(String number) {
        password = password + number;

        if (0 == password.length()) {
            passwordRoundOne.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            passwordRoundTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            passwordRoundThree.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            passwordRoundFour.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            return;
        }

        if (1 == password.length()) {
            passwordRoundOne.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            passwordRoundThree.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            passwordRoundFour.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            return;
        }

        if (2 == password.length()) {
            passwordRoundOne.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundThree.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            passwordRoundFour.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            return;
        }

        if (3 == password.length()) {
            passwordRoundOne.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundThree.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundFour.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_661c1421_size20));
            return;
        }

        if (4 == password.length()) {
            passwordRoundOne.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundThree.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));
            passwordRoundFour.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_e5e5e5_size20));

            // An interval with period 0 and take(1) acts as a single 500 ms delay, so the fourth
            // dot is visible before the check. observeOn moves passwordCompleteObserver onto the
            // main thread, because it touches views.
            Observable.interval(500L, 0L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .take(1L)
                .subscribe(this.passwordCompleteObserver);
        }
    }

    /**
     * The four views of the date picker overlay always change visibility together.
     */
    private void setDataSelectVisibility(int visibility) {
        dataSelectGroup.setVisibility(visibility);
        dataSelectShow.setVisibility(visibility);
        dataSelectConfirm.setVisibility(visibility);
        dataSelectList.setVisibility(visibility);
    }

    /**
     * Waits for both the advertising id and the public IP, then on the main thread records the
     * phone fields and calls registerWithDetails. registerCallback handles the reply. The third
     * parameter carries the verification code and is stored as phoneVerification. loginInProgress
     * blocks overlapping calls from the button, the editor action and the saved-account replay.
     */
    private void loginWithPhone(String phone, String countryNumber, String versionNumber) {

        if (this.loginInProgress) {
            return;
        }

        this.loginInProgress = true;
        loginLoading.setVisibility(View.VISIBLE);

        // Each source emits exactly one value, an empty string on failure, so zip emits once and
        // then completes.
        Observable.zip(this.advertisingIdObservable, this.ipObservable, new BiFunction<String, String, Object>() {
            @Override
            public Object apply(String advertisingId, String ip) {
                Map<String, String> map = new ArrayMap<>();
                map.put("advertising_id", advertisingId);
                map.put("ip", ip);
                return map;
            }

        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Kept so onComplete can dispose the subscription. loginWithSns reuses the
                    // same field.
                    loginDisposable = d;
                }

                @Override
                public void onNext(Object value) {
                    memberId                  = phone;
                    phoneCountry                  = countryNumber;
                    phoneVerification                  = versionNumber;
                    // The zip function above builds an ArrayMap, so this cast matches.
                    // String.valueOf gives "null" for a missing key.
                    Map<String, String> srcMap = (ArrayMap<String, String>) value;

                    ApiClient.getInstance().registerWithDetails(
                        phone,
                        countryNumber,
                        versionNumber,
                        DeviceInfo.getInstance().getMacAddress(),
                        String.valueOf(srcMap.get("ip")),
                        "",
                        AppsFlyerLib.getInstance().getAppsFlyerUID(HLAnyLoginActivity.this),
                        String.valueOf(srcMap.get("advertising_id")),
                        DeviceInfo.getInstance().toFlag(true),
                        registerCallback
                    );
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {
                    // Neither source ever signals onError, so completion after the single onNext
                    // is the normal end, and the subscription is disposed here.
                    loginDisposable.dispose();
                }
            });
    }

    /**
     * Uses the same zip of advertising id and IP as loginWithPhone, with no in-progress flag or
     * spinner; the one-second click throttle is the only limit on repeats. The SNS fields are
     * stored in onNext for googleRegisterCallback to persist.
     */
    @SuppressLint("CheckResult")
    private void loginWithSns(String socialType, String accountId, String link, String name, String email, String faceUrl) {

        Observable.zip(this.advertisingIdObservable, this.ipObservable, new BiFunction<String, String, Object>() {
            @Override
            public Object apply(String advertisingId, String ip) {
                Map<String, String> map = new ArrayMap<>();
                map.put("advertising_id", advertisingId);
                map.put("ip", ip);
                return map;
            }

        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {
                    loginDisposable = d;
                }

                @Override
                public void onNext(Object value) {
                    regisType                  = socialType;
                    memberId                  = accountId;
                    snsLink                  = link;
                    snsName                  = name;
                    snsMail                  = email;
                    snsFaceUrl                  = faceUrl;
                    Map<String, String> srcMap = (ArrayMap<String, String>) value;

                    // Both Google ("3") and Facebook ("2") reach this call, and
                    // googleRegisterCallback handles the reply for either.
                    ApiClient.getInstance().registerUser(
                        socialType,
                        accountId,
                        DeviceInfo.getInstance().getMacAddress(),
                        String.valueOf(srcMap.get("ip")),
                        "",
                        link,
                        name,
                        email,
                        faceUrl,
                        AppsFlyerLib.getInstance().getAppsFlyerUID(HLAnyLoginActivity.this),
                        String.valueOf(srcMap.get("advertising_id")),
                        DeviceInfo.getInstance().toFlag(true),
                        googleRegisterCallback
                    );
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {
                    loginDisposable.dispose();
                }
            });
    }

    @SuppressLint("CheckResult")
    private void handleLoginResponse(String value) {

        try {
            JSONObject responseObject = new JSONObject(value).getJSONObject("returnData");
            SessionStore.setIdentifier(responseObject.getString("m_identifier"));
            SessionStore.setIdName(responseObject.getString("m_id_name"));
            SessionStore.setMemberId(responseObject.getString("m_id"));
            // kept for the keypad's "forgot password", which runs before the next login
            getSharedPreferences("smeeth", Context.MODE_PRIVATE).edit().putString("m_member_id", SessionStore.getMemberId()).apply();
            SessionStore.setNickname(responseObject.getString("m_nickName"));
            SessionStore.setFaceUrl(responseObject.getString("m_faceURL"));
            SessionStore.setCoverUrl(responseObject.getString("m_coverURL"));
            SessionStore.setCharmCoin(responseObject.getString("m_charm_coin"));
            SessionStore.setRhinestoneCoin(responseObject.getString("m_rhinestone_coin"));
            SessionStore.setMailRead(responseObject.getString("m_mail_read"));
            SessionStore.setSgCheck(responseObject.getString("SG_check"));
            SessionStore.setGender(responseObject.getString("gender"));
            SessionStore.setChatMessageCheck(responseObject.getString("chatmsg_check"));
            SessionStore.setBirthday(responseObject.getString("birthday"));
            SessionStore.setGender(responseObject.getString("gender"));

            if (TextUtils.isEmpty(SessionStore.getNickname())) {
                showTermsService();
                // The terms confirm button stays disabled for three seconds. This one-shot timer
                // runs countdownEnableConsumer on the main thread, which enables it.
                Observable.interval(3L, 0L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).take(1L).subscribe(countdownEnableConsumer);
                return;
            }

            // A user with a nickname but gender "0" skips terms and nickname and goes straight to
            // the information page.
            if ("0".equals(SessionStore.getGender())) {
                this.showInformationInput();
                return;
            }

            // 채팅 로그인 시작
            this.startChatLogin();
        } catch (JSONException e) {
            this.showApiError("15", "");
        }
    }

    /**
     * Sends gender and birthday in one updateProfile call with "4". The birthday is year-month-day
     * without zero padding, so year 1990, month 3 and day 7 give "1990-3-7". loginResultCallback
     * starts the chat login on success.
     */
    private Consumer<? super Unit>              passwordLoginClick           = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {

            if ("0".equals(gender)) {
                return;
            }

            if (yearUnselected) {
                return;
            }

            if (monthUnselected) {
                return;
            }

            if (dayUnselected) {
                return;
            }

            informationLoading.setVisibility(View.VISIBLE);
            ApiClient.getInstance().updateProfile(SessionStore.getUserId(), "4", "", "", "", gender, birthYear + "-" + birthMonth + "-" + birthDay, SessionStore.getSessionToken(), loginResultCallback);
        }
    };

    /**
     * The server's new_password replaces USER_PASSWORD in LocalStorage, so the next PIN check
     * compares against it. On a JSON error the old value stays.
     */
    private ApiClient.ResponseCallback          passwordResetCallback        = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String value) {
            try {
                JSONObject responseObject = new JSONObject(value).getJSONObject("returnData");
                LocalStorage.getInstance(HLApplication.getInstance()).put("USER_PASSWORD", responseObject.optString("new_password"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            showApiError(errorCode, errorMessage);
        }
    };

    private Consumer<? super Unit>              passwordResetClick           = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // Uses m_member_id, written in handleLoginResponse, so the reset targets the member
            // from the last successful login. With none stored, an empty id is sent. The notice
            // shows at once, before the request returns.
            ApiClient.getInstance().submitMail(getSharedPreferences("smeeth", Context.MODE_PRIVATE).getString("m_member_id", ""), "2", "", passwordResetCallback);
            showNotice(getResources().getString(R.string.newPasswordSend));
        }
    };

    private Consumer<? super CharSequence>     phoneTextWatcher             = new Consumer<CharSequence>() {
        @Override
        public void accept(CharSequence s) {

            // The send button turns to the gradient exactly when the length equals phoneLength.
            // The login button is then rechecked, because it depends on the same length.
            if (phoneLength == s.length()) {
                verificationCodeSend.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.rounded_gradation_ff9b60_ff11b4_radius18_angle0));
            } else {
                verificationCodeSend.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.rounded_b8b8b8_radius18));
            }

            updateLoginButton();
        }
    };

    private Consumer<? super Unit>              nicknameNextClick            = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // An empty field does nothing. Text made only of spaces passes this check and is sent
            // as an empty string after trim. nicknameCallback moves on to the information page.
            if (TextUtils.isEmpty(nicknameInput.getText())) {
                return;
            }

            nicknameLoading.setVisibility(View.VISIBLE);
            ApiClient.getInstance().updateProfile(
                SessionStore.getUserId(),
                "1",
                String.valueOf(nicknameInput.getText()).trim(),
                "",
                "",
                "",
                "",
                SessionStore.getSessionToken(),
                nicknameCallback
            );
        }
    };

    private Consumer<? super Unit>              informationBackClick         = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // The toolbar back on the information page returns to login choices, unlike the
            // hardware back key, which goes to the nickname page.
            showLoginSelect();
        }
    };

    private Consumer<? super Unit>              yearClick                    = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // Lists years from 1910 up to, but not including, the current year minus 18. If the
            // current year is Y, the last entry is Y − 19.
            selectType = "year";
            dataSelectShow.setText("");
            birthdayAdapter.clear();
            for (int i = 1910; i < (Calendar.getInstance().get(Calendar.YEAR) - 18); i++) {
                birthdayAdapter.addItem(new ValueHolder(String.valueOf(i)));
            }
            setDataSelectVisibility(View.VISIBLE);
        }
    };

    private Consumer<? super Unit>              monthClick                   = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            selectType = "month";
            dataSelectShow.setText("");
            birthdayAdapter.clear();
            // Months 1 to 12 as unpadded text, so the birthday string carries single-digit months
            // as one character.
            for (int i = 1; i < 13; i++) {
                birthdayAdapter.addItem(new ValueHolder(String.valueOf(i)));
            }
            setDataSelectVisibility(View.VISIBLE);
        }
    };

    private Consumer<? super Unit>              dayClick                     = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            selectType = "day";
            dataSelectShow.setText("");
            birthdayAdapter.clear();
            // Always 31 entries, whatever month or year was chosen.
            for (int i = 1; i < 32; i++) {
                birthdayAdapter.addItem(new ValueHolder(String.valueOf(i)));
            }
            setDataSelectVisibility(View.VISIBLE);
        }
    };

    private Consumer<? super Unit>              dataSelectConfirmClick       = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // Confirms the value birthSelectListener last stored for the current selectType. If
            // nothing was tapped since opening, the part keeps its previous value, or "" at first,
            // and is still marked selected.
            switch (selectType) {
                case "year":
                    birthdayYear.setText(getResources().getString(R.string.spaceYear, birthYear));
                    yearUnselected = false;
                    break;
                case "month":
                    birthdayMonth.setText(getResources().getString(R.string.spaceMonth, birthMonth));
                    monthUnselected = false;
                    break;
                case "day":
                    birthdayDay.setText(getResources().getString(R.string.spaceDay, birthDay));
                    dayUnselected = false;
                    break;
                // Reached only while selectType is still empty. It clears all three labels but
                // leaves the three unselected flags as they were.
                default:
                    birthdayYear.setText("");
                    birthdayMonth.setText("");
                    birthdayDay.setText("");
            }

            // The finish button is re-evaluated after every confirmation, then the picker closes.
            updateFinishButton();
            setDataSelectVisibility(View.GONE);
        }
    };

    /**
     * Having its own click listener makes the preview consume taps, so they do not reach
     * informationInputGroup, whose click closes the picker.
     */
    private Consumer<? super Unit>              dataSelectNoopClick          = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {

        }
    };

    private Consumer<? super Unit>              dataSelectHideClick          = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // Tapping elsewhere on the information page closes the picker without confirming. The
            // tapped value stays in birthYear, birthMonth or birthDay.
            setDataSelectVisibility(View.GONE);
        }
    };

    private Consumer<? super Unit>              passwordOneClick             = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // Each digit key appends its own digit through inputPassword, which repaints the dots
            // and starts the check at four digits.
            inputPassword("1");
        }
    };

    private Consumer<? super Unit>              passwordTwoClick             = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("2");
        }
    };

    private Consumer<? super Unit>              passwordThreeClick           = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("3");
        }
    };

    private Consumer<? super Unit>              passwordFourClick            = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("4");
        }
    };

    private Consumer<? super Unit>              passwordFiveClick            = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("5");
        }
    };

    private Consumer<? super Unit>              passwordSixClick             = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("6");
        }
    };

    private Consumer<? super Unit>              passwordSevenClick           = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("7");
        }
    };

    private Consumer<? super Unit>              passwordEightClick           = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("8");
        }
    };

    private Consumer<? super Unit>              passwordNineClick            = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("9");
        }
    };

    private Consumer<? super Unit>              passwordZeroClick            = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            inputPassword("0");
        }
    };

    private Consumer<? super Unit>              passwordBackspaceClick       = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // Backspace on an empty PIN does nothing. Otherwise the last digit is dropped and
            // inputPassword("") repaints for the new length, so "123" becomes "12" and two dots
            // stay filled.
            if (0 == password.length()) {
                return;
            }

            password = TextUtils.substring(password, 0, password.length() - 1);
            inputPassword("");
        }
    };

    private Consumer<? super CharSequence> nicknameTextWatcher          = new Consumer<CharSequence>() {
        @Override
        public void accept(CharSequence s) {

            // The next button only ever switches to the dark style. Clearing the field later does
            // not turn it grey again.
            if (TextUtils.isEmpty(s)) {
                return;
            }

            nicknameNextStep.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.rounded_2c201c_radius18));
        }
    };

    private Consumer<? super Unit>              phoneLoginButtonClick        = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            showPhoneNumberLogin();
        }
    };

    /**
     * Natural height of the country list, measured in setCountryCodes. It is used only to size the
     * list when there are more than three countries.
     */
    private int                                countryListHeight = 0;

    private Consumer<? super Unit>              googleLoginClick             = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // Marks that a Google client now exists, so onPause will stop and disconnect it.
            googleConnecting = true;

            // Requests email, id and profile, which supply the fields onActivityResult reads from
            // the account.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            builder.requestId();
            builder.requestProfile();
            googleSignInOptions = builder.build();

            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(HLAnyLoginActivity.this);
            // enableAutoManage ties the client's connection to this activity's lifecycle and
            // reports connection failures to googleConnectionListener.
            clientBuilder.enableAutoManage(HLAnyLoginActivity.this, googleConnectionListener);
            clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions);

            googleApiClient = clientBuilder.build();
            // The shared holder keeps the client, so onPause can reach it after this consumer
            // returns.
            GoogleClientHolder.getInstance().setClient(googleApiClient);

            // 클라이언트 상태 체크 및 초기화
            if (GoogleClientHolder.getInstance().getClient().isConnected()) {
                Auth.GoogleSignInApi.signOut(googleApiClient);
                GoogleClientHolder.getInstance().getClient().disconnect();
                GoogleClientHolder.getInstance().getClient().connect();
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(GoogleClientHolder.getInstance().getClient());
            // onActivityResult matches request code 3 to parse the GoogleSignInResult.
            HLAnyLoginActivity.this.startActivityForResult(signInIntent, 3);
            HLAnyLoginActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    private Consumer<? super Unit>              termsClick                   = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {

            // 이용 약관 호출
            Bundle bundle = new Bundle();
            // The terms URL is resolved through ApiConfig with ShortFactory and shown with its
            // title in a PolicyDialogFragment. privacyClick does the same with ShortAltFactory.
            bundle.putString("url", ApiConfig.getInstance().resolveUrl(new ShortFactory(), ""));
            bundle.putString("title", getResources().getString(R.string.terms_of_service));

            PolicyDialogFragment fragmentHlAgreeDialog = new PolicyDialogFragment();
            fragmentHlAgreeDialog.setArguments(bundle);
            fragmentHlAgreeDialog.show(HLAnyLoginActivity.this.getSupportFragmentManager(), "");
        }
    };

    private Consumer<? super Unit>              privacyClick                 = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            // 개인정보 표시 정책 팝업 호출
            Bundle bundle = new Bundle();
            bundle.putString("url", ApiConfig.getInstance().resolveUrl(new ShortAltFactory(), ""));
            bundle.putString("title", getResources().getString(R.string.privacy_policy));

            PolicyDialogFragment fragmentHlAgreeDialog = new PolicyDialogFragment();
            fragmentHlAgreeDialog.setArguments(bundle);
            fragmentHlAgreeDialog.show(HLAnyLoginActivity.this.getSupportFragmentManager(), "");
        }
    };

    private Consumer<? super Unit>              continueClick                = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {

            // 버튼 활성화 체크
            if (!termsConfirmEnabled) {
                return;
            }

            // Goes on only after the three-second delay started in handleLoginResponse has enabled
            // the button.
            showNicknameInput();
        }
    };

    private Consumer<? super Unit>              backClick                    = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {
            showLoginSelect();
        }
    };

    private Consumer<? super Unit>              expandCountryClick           = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {

            // Shows or hides the country list and its card together and flips the arrow.
            // countryCodeExpanded then records the new state.
            if (countryCodeExpanded) {
                countryCodeList.setVisibility(View.GONE);
                countryCodeCard.setVisibility(View.GONE);
                Glide.with(HLAnyLoginActivity.this).load(R.drawable.arrow_white_down).into(countryCodeArrow);
            } else {
                countryCodeList.setVisibility(View.VISIBLE);
                countryCodeCard.setVisibility(View.VISIBLE);
                Glide.with(HLAnyLoginActivity.this).load(R.drawable.arrow_white_up).into(countryCodeArrow);
            }

            countryCodeExpanded = !countryCodeExpanded;
        }
    };

    private Consumer<? super Unit>              sendCodeClick                = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {

            // 널포인터 체크
            if (phoneNumberInput.getText() == null) {
                return;
            }

            // 폰번호 길이 체크
            if (phoneLength == phoneNumberInput.getText().length()) {
                // Sends the trimmed number with the selected country's phoneCode. sendCodeCallback
                // only shows a wait notice, and the user then types the received code into
                // verificationCodeInput.
                ApiClient.getInstance().sendVerificationCode(phoneNumberInput.getText().toString().trim(), phoneCode, DeviceInfo.getInstance().getMacAddress(), sendCodeCallback);
            } else {
                showNotice(getResources().getString(R.string.phoneNumberLengthError));
            }
        }
    };

    private Consumer<? super Unit>              verifyClick                  = new Consumer<Unit>() {
        @Override
        public void accept(Unit value) {

            // 널포인터 체크 (phone)
            if (phoneNumberInput.getText() == null) {
                return;
            }

            // 폰번호 길이 체크
            if (phoneLength != phoneNumberInput.getText().length()) {
                showNotice(getResources().getString(R.string.phoneNumberLengthError));
                return;
            }

            // 널포인터 체크 (verification)
            if (verificationCodeInput.getText() == null) {
                return;
            }

            // 인증번호 길이 체크
            if (4 != verificationCodeInput.getText().length()) {
                showNotice(getResources().getString(R.string.verificationCodeLengthError));
                return;
            }

            // phoneCode is passed as the country argument, so loginWithPhone stores the dial code
            // in phoneCountry and later in m_country.
            loginWithPhone(phoneNumberInput.getText().toString().trim(), phoneCode, verificationCodeInput.getText().toString().trim());
        }
    };

    private Observer<? super Long>                 passwordCompleteObserver     = new Observer<Long>() {
        @Override
        public void onSubscribe(Disposable d) {
            // Kept so onComplete can dispose the one-shot delay after it fires.
            passwordDisposable = d;
        }

        @Override
        public void onNext(Long value) {
            LocalStorage localStorage = LocalStorage.getInstance(HLApplication.getInstance());

            // A null USER_PASSWORD never equals the typed PIN. On a match the saved account is
            // replayed and all groups are hidden while it loads. On a mismatch the PIN and dots
            // reset so the user can try again.
            if (password.equals(localStorage.get("USER_PASSWORD"))) {
                SharedPreferences pref = getSharedPreferences("smeeth", Context.MODE_PRIVATE);
                // An empty m_regis_type makes loginWithSavedAccount do nothing, and the next line
                // then leaves every group hidden.
                loginWithSavedAccount(Objects.requireNonNull(pref.getString("m_regis_type", "")));
                setPasswordInputVisibility(View.GONE);
                return;
            }

            showNotice(getResources().getString(R.string.passwordError));
            password = "";
            passwordRoundOne.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.oval_661c1421_size20));
            passwordRoundTwo.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.oval_661c1421_size20));
            passwordRoundThree.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.oval_661c1421_size20));
            passwordRoundFour.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.oval_661c1421_size20));
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {
            // take(1) completes right after the single tick, so the subscription is released here.
            passwordDisposable.dispose();
        }
    };

    private Consumer<? super CharSequence>     verificationTextWatcher      = new Consumer<CharSequence>() {
        @Override
        public void accept(CharSequence s) {
            // Only the login button depends on the verification field, so only it is rechecked.
            updateLoginButton();
        }
    };

    private Consumer<? super Long>             countdownEnableConsumer      = new Consumer<Long>() {
        @Override
        public void accept(Long value) {
            termsConfirmEnabled = true;

            termsServiceConfirm.setBackground(ContextCompat.getDrawable(HLAnyLoginActivity.this, R.drawable.rounded_gradation_ff9b60_ff11b4_radius18_angle0));
        }
    };

    private TextView.OnEditorActionListener     verificationEditorListener   = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Repeats verifyClick's checks but fails without any notice. Returning false in every
            // case leaves the editor action to its default handling.
            if (6 == actionId) {

                // 널포인터 체크 (phone)
                if (phoneNumberInput.getText() == null) {
                    return false;
                }

                // 널포인터 체크 (verification)
                if (verificationCodeInput.getText() == null) {
                    return false;
                }

                // 폰번호 길이 체크
                if (phoneLength != phoneNumberInput.getText().length()) {
                    return false;
                }

                // 인증번호 길이 체크
                if (4 != verificationCodeInput.getText().length()) {
                    return false;
                }

                loginWithPhone(phoneNumberInput.getText().toString().trim(), phoneCode, verificationCodeInput.getText().toString().trim());
            }

            return false;
        }
    };

    private TextView.OnEditorActionListener     nicknameEditorListener       = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (6 == actionId) {
                // performClick reaches nicknameNextClick through RxView's click listener,
                // including its one-second throttle.
                nicknameNextStep.performClick();
            }

            return false;
        }
    };

    // 버전 체크 콜백
    private ApiClient.ResponseCallback          versionCheckCallback         = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String value) {

            try {
                JSONObject dataObject = new JSONObject(value).getJSONObject("returnData");
                // storeUrl is saved first so the update dialog's store button can use it. A
                // version name different from the server's, or android_download_check of "1",
                // shows the download dialog and stops there, before base URLs, countries or the
                // first page are set.
                storeUrl = dataObject.optString("update_ver_url");
                PackageManager pm = getPackageManager();
                PackageInfo   pi = pm.getPackageInfo(getPackageName(), 0);
                String versionName = pi.versionName;

                if (!versionName.equals(dataObject.optString("version"))) {
                    VersionDownloadDialogFragment versionDownloadDialogFragment = new VersionDownloadDialogFragment();
                    versionDownloadDialogFragment.show(HLAnyLoginActivity.this.getSupportFragmentManager(), "hlVersionDownloadDialogFragment");
                    return;
                }

                if ("1".equals(dataObject.optString("android_download_check"))) {
                    VersionDownloadDialogFragment versionDownloadDialogFragment = new VersionDownloadDialogFragment();
                    versionDownloadDialogFragment.show(HLAnyLoginActivity.this.getSupportFragmentManager(), "hlVersionDownloadDialogFragment");
                    return;
                }

                // After the blocking checks come the optional update prompt, the lighter
                // background, and then the API, alternate and video base URLs, which buildAllUrls
                // combines.
                showUpdateDialog(dataObject.optString("update_ver_msg"));
                Glide.with(HLAnyLoginActivity.this).load(R.drawable.background_light).into(HLAnyLoginActivity.this.loginBackground);

                // getString throws for a missing key, and the catch below ignores it, so the
                // screen stays in its initial state with no page chosen.
                ApiConfig.getInstance().setBaseUrl(dataObject.getString("api_address"));

                ApiConfig.getInstance().setAlternateBaseUrl(dataObject.getString("IM_Path"));

                ApiConfig.getInstance().setVideoBaseUrl(dataObject.getString("viewfile_URL"));

                ApiConfig.getInstance().buildAllUrls();

                setCountryCodes(dataObject.getJSONArray("phone_code_info"));

                // 비밀번호 셋팅
                if (LocalStorage.getInstance(HLApplication.getInstance()).get("USER_PASSWORD") != null) {
                    setPasswordInputVisibility(View.VISIBLE);
                    return;
                }

                SharedPreferences pref = getSharedPreferences("smeeth", Context.MODE_PRIVATE);
                if (TextUtils.isEmpty(pref.getString("m_regis_type", ""))) {
                    showLoginSelect();
                    return;
                }

                // A saved type replays the last sign-in without ever showing the login choices.
                loginWithSavedAccount(Objects.requireNonNull(pref.getString("m_regis_type", "")));

            } catch (Exception ignore) {

            }

        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            showApiError(errorCode, errorMessage);
        }
    };

    // 전화번호 등록 콜백
    private ApiClient.ResponseCallback          registerCallback             = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String value) {
            // The in-progress flag and spinner are cleared first, so a new phone attempt is
            // possible whatever happens next. The four writes store type "1" and the phone fields
            // for loginWithSavedAccount.
            loginInProgress = false;
            loginLoading.setVisibility(View.GONE);
            Glide.with(HLAnyLoginActivity.this).load(R.drawable.background_light).into(loginBackground);

            SharedPreferences pref = getSharedPreferences("smeeth", Context.MODE_PRIVATE);
            pref.edit().putString("m_regis_type", "1").apply();
            pref.edit().putString("m_id", memberId).apply();
            pref.edit().putString("m_country", phoneCountry).apply();
            pref.edit().putString("m_phone_ver", phoneVerification).apply();

            handleLoginResponse(value);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            loginInProgress = false;
            loginLoading.setVisibility(View.GONE);
            Glide.with(HLAnyLoginActivity.this).load(R.drawable.background_light).into(loginBackground);

            SharedPreferences pref = getSharedPreferences("smeeth", Context.MODE_PRIVATE);

            showApiError(errorCode, errorMessage);

            // When any registration type is saved, the screen falls back to login choices. With
            // nothing saved it stays where it is, for example on the phone page.
            if (!TextUtils.isEmpty(pref.getString("m_regis_type", ""))) {
                showLoginSelect();
            }
        }
    };

    // SNS 등록 콜백
    private ApiClient.ResponseCallback          googleRegisterCallback       = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String value) {
            Glide.with(HLAnyLoginActivity.this).load(R.drawable.background_light).into(loginBackground);

            SharedPreferences pref = getSharedPreferences("smeeth", Context.MODE_PRIVATE);
            // regisType is "2" or "3" as set in loginWithSns, and loginWithSavedAccount later
            // switches on this value.
            pref.edit().putString("m_regis_type", regisType).apply();
            pref.edit().putString("m_id", memberId).apply();
            pref.edit().putString("m_fb_link", snsLink).apply();
            pref.edit().putString("ms_name", snsName).apply();
            pref.edit().putString("ms_mail", snsMail).apply();
            pref.edit().putString("m_faceURL", snsFaceUrl).apply();

            handleLoginResponse(value);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            Glide.with(HLAnyLoginActivity.this).load(R.drawable.background_light).into(loginBackground);

            // Every SNS error returns to login choices before the error dialog is shown.
            showLoginSelect();

            showApiError(errorCode, errorMessage);
        }
    };

    // 페이스북 그래프 콜백
    private GraphRequest.GraphJSONObjectCallback facebookGraphCallback        = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            // A null object, or a missing id or picture structure, is reported as error "26".
            // Link, name and email may be absent and then become empty strings through optString.
            if (object == null) {
                showApiError("26", "");
                return;
            }
            try {
                loginWithSns("2", object.getString("id"), object.optString("link"), object.optString("name"), object.optString("email"), object.getJSONObject("picture").getJSONObject("data").optString("url"));
            } catch (JSONException e) {
                showApiError("26", "");
            }
        }
    };

    private ValueCallback                       birthSelectListener          = new ValueCallback() {
        @Override
        public void onValue(final String value) {
            // Each tap in the list updates the preview and the matching part. Nothing counts as
            // selected until dataSelectConfirmClick runs.
            dataSelectShow.setText(value);
            switch (selectType) {
                case "year" :
                    birthYear = value;
                    break;
                case "month" :
                    birthMonth = value;
                    break;
                case "day" :
                    birthDay = value;
                    break;

                default:
                    birthYear = "";
                    birthMonth = "";
                    birthDay = "";
                    break;
            }
        }
    };

    private HLConstraintRadioGroup.OnCheckedChangeListener genderChangeListener = new HLConstraintRadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(HLConstraintRadioGroup hlConstraintRadioGroup, int i) {

            // Male maps to "1" and female to "2". Any other id, including no selection, maps to
            // "0", which keeps the finish button grey.
            switch (i) {
                case R.id.rbViiGenderMale :
                    gender = "1";
                    break;
                case R.id.rbViiGenderFemale :
                    gender = "2";
                    break;
                default:
                    gender = "0";
            }
            updateFinishButton();
        }
    };

    // 페이스북 로그인 콜백
    private FacebookCallback<LoginResult>      facebookLoginCallback        = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            accessToken = loginResult.getAccessToken();
            Bundle parameters = new Bundle();
            // Asks the Graph API for exactly the fields facebookGraphCallback reads, with a 720 by
            // 720 picture.
            parameters.putString("fields", "id,name,link,email,picture.width(720).height(720)");
            GraphRequest requestId = GraphRequest.newMeRequest(accessToken, facebookGraphCallback);
            requestId.setParameters(parameters);
            // executeAsync returns at once, and the result arrives later in facebookGraphCallback.
            requestId.executeAsync();
        }

        // A cancelled Facebook login leaves the screen as it is, with no message.
        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            // Facebook errors are shown with code "18" and the exception text as the message.
            showApiError("18", error.toString());
        }
    };

    private ApiClient.ResponseCallback          nicknameCallback             = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String value) {
            // The spinner is hidden in both outcomes, and success moves on to the information
            // page.
            nicknameLoading.setVisibility(View.GONE);
            showInformationInput();
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            nicknameLoading.setVisibility(View.GONE);
            showApiError(errorCode, errorMessage);
        }
    };

    private ApiClient.ResponseCallback          sendCodeCallback             = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String value) {
            showNotice(getResources().getString(R.string.verificationCodePleaseWait));
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            showApiError(errorCode, errorMessage);
        }
    };

    private DialogInterface.OnClickListener     dismissUpdateListener        = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stores the skip key with 86400 as the third argument. showUpdateDialog checks only
            // that the key is non-empty.
            LocalStorage.getInstance(HLApplication.getInstance()).put("todayNotShowUploadAlertDialogKey", "0", 86400);
        }
    };

    private DialogInterface.OnClickListener     openStoreListener            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent sintent = new Intent(Intent.ACTION_VIEW);
            sintent.addCategory(Intent.CATEGORY_BROWSABLE); // 안드로이드 Default 브라우저로 열리도록
            sintent.setData(Uri.parse(storeUrl));

            try {
                startActivity(sintent);
                // Right after the store view starts, the app's own process is killed. If
                // startActivity throws, for example because nothing handles storeUrl, error "24"
                // is shown with the same guards as showApiError.
                Process.killProcess(Process.myPid());
            } catch (Exception e) {
                if (HLAnyLoginActivity.this.isFinishing()) {
                    return;
                }

                if (ApiErrorDialogFragment.getInstance().isShowing()) {
                    return;
                }

                Bundle args = new Bundle();
                args.putString("api_error_number", "24");
                args.putString("api_error_msg", getResources().getString(R.string.payStoreUrlFailure_ShowText));

                ApiErrorDialogFragment
                    .newInstance(args)
                    .show(HLAnyLoginActivity.this.getSupportFragmentManager(), "hlApiErrorDialogFragment");
            }
        }
    };

    private ObservableOnSubscribe<String>      ipSource                     = new ObservableOnSubscribe<String>() {
        @Override
        public void subscribe(final ObservableEmitter<String> emitter) {
            // Fetches the public IP as plain text from a fixed HTTP endpoint. Any failure emits an
            // empty string instead, so the zip in the login methods always gets one value and
            // never errors.
            asyncHttpClient.get(HLAnyLoginActivity.this, "https://api.ipify.org/", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
                    emitter.onNext(responseString);
                    emitter.onComplete();
                }

                @Override
                public void onFailure(
                    final int      statusCode,
                    final Header[] headers,
                    final String   responseString,
                    final Throwable throwable
                ) {
                    // 실패시 공백 처리
                    emitter.onNext("");
                    emitter.onComplete();
                }
            });
        }
    };

    private ObservableOnSubscribe<String>      advertisingIdSource = new ObservableOnSubscribe<String>() {
        @Override
        public void subscribe(ObservableEmitter<String> emitter) {
            // getAdvertisingIdInfo must not be called on the main thread, so it runs on a new
            // thread. A null id or any exception yields an empty string.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HLApplication.getInstance());
                        emitter.onNext(adInfo.getId() == null ? "" : adInfo.getId());
                        emitter.onComplete();
                    } catch (Exception ignore) {
                        emitter.onNext("");
                        emitter.onComplete();
                    }
                }
            }).start();
        }
    };

    /**
     * Connection failures of the auto-managed Google client are not acted on here.
     */
    private GoogleApiClient.OnConnectionFailedListener googleConnectionListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    };

    private ChatSocketClient.ConnectionListener sessionListener = new ChatSocketClient.ConnectionListener() {
        @Override
        public void onFailure() {

            // Error dialogs from socket callbacks are posted through runOnUiThread, because
            // fragments must be shown on the main thread.
            HLAnyLoginActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        showApiError("11", "");
                    }
                }
            );
        }

        @Override
        public void onLoginSuccess() {
            // The deep-link extras from readDeepLink go to the main activity, this screen
            // finishes, and the listener is cleared so later socket events no longer reach this
            // activity.
            Intent mainIntent = new Intent(HLAnyLoginActivity.this, HLMainActivity.class);
            mainIntent.putExtras(extras);
            HLAnyLoginActivity.this.startActivity(mainIntent);
            HLAnyLoginActivity.this.finish();

            ChatSocketClient.getInstance().setConnectionListener(null);
        }

        @Override
        public void onConnected() {
            // 로그인 쿼리 전송
            ChatSocketClient.getInstance().sendLoginMessage();
        }

        @Override
        public void onServerError(String errorCode, String errorMessage) {

            HLAnyLoginActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        showApiError(errorCode, errorMessage);
                    }
                }
            );
        }
    };

    private ApiClient.ResponseCallback          loginResultCallback          = new ApiClient.ResponseCallback() {
        @Override
        public void onSuccess2(String value) {
            // After a successful profile update, the chat login opens the main screen through
            // sessionListener. On error the user stays on the information page.
            informationLoading.setVisibility(View.GONE);
            startChatLogin();
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            informationLoading.setVisibility(View.GONE);
            showApiError(errorCode, errorMessage);
        }
    };

}
