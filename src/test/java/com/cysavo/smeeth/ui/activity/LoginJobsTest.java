/*
 * Runs the launcher activity HLAnyLoginActivity under Robolectric against a StubServer, whose base
 * URL reaches the app through the ApiConfig system property. launch builds the activity and waits
 * for the start-up check to finish. Tests then drive the login choice, the password keypad, phone
 * SMS login, the social logins fed by smeeth.* system properties, the first-run steps and deep
 * links. They read results from views, toasts, SessionStore and the "smeeth" shared preferences.
 * The app's replies and timers run on other threads, so the waiting helpers alternate running the
 * main looper with real sleeps, and post calls the server directly to seed or check data.
 */
package com.cysavo.smeeth.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.page.ShortAltFactory;
import com.cysavo.smeeth.logic.page.ShortFactory;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.HLMainActivity;
import com.cysavo.smeeth.ui.PolicyDialogFragment;
import com.cysavo.smeeth.ui.dialog.VersionDownloadDialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the launcher, HLAnyLoginActivity, against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * A new server is started for each test and stopped in stopServer.
     */
    private StubServer server;
    /**
     * Every activity a test builds is recorded here so stopServer can pause, stop and destroy it;
     * without this, activities from one test would stay alive into the next.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        com.cysavo.smeeth.ui.ErrorDialogState.reset();
        server = StubServer.start();
        // Must be set before any launch, because the start-up check gets its configuration from
        // this URL.
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Activities are torn down first, while the server is still running.
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        // Clears every social-account property a test may have set, so a later social login does
        // not pick up this test's account.
        for (String p : new String[] {"facebook.id", "facebook.name", "facebook.email", "google.id", "google.name",
                "google.email"}) {
            System.clearProperty("smeeth." + p);
        }
        // ChatSocketClient is reached through getInstance and outlives the test, so its listener
        // is detached and its socket closed here.
        ChatSocketClient.getInstance().setConnectionListener(null);
        ChatSocketClient.getInstance().closeSocket();
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void startUpCheckSetsTheServerUrlsAndLoadsTheCountryCodes() throws Exception {
        HLAnyLoginActivity a = launch(null);

        assertEquals(server.getBaseUrl(), ApiConfig.getInstance().getBaseUrl());
        // After the start-up check, ApiConfig points at the test server, and the alternate base
        // URL is the base URL followed by "/im/server".
        assertEquals(server.getBaseUrl() + "/im/server", ApiConfig.getInstance().getAlternateBaseUrl());
        // The country list holds three entries, and the 886 entry is shown by default.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvVplCountryCodeSelect)).getAdapter().getItemCount());
        assertEquals("台灣886", text(a, R.id.tvVplCountryCodeShow));
        assertShown(a, R.id.iAalLoginSelectGroup);
    }

    @Test
    public void storedPasswordShowsTheKeypadAndTheRightCodeSignsIn() throws Exception {
        // A saved account plus a stored password makes launch open the keypad instead of the login
        // choice.
        saveAccount("911200001");
        LocalStorage.getInstance(HLApplication.getInstance()).put("USER_PASSWORD", "1123");
        HLAnyLoginActivity a = launch(null);
        assertShown(a, R.id.iAalPasswordInputGroup);

        // Four wrong digits give the password-error toast and leave the keypad shown.
        tap(a, R.id.tvVpiInputFive, R.id.tvVpiInputSix, R.id.tvVpiInputSeven, R.id.tvVpiInputEight);
        // The toast appears only after the check finishes off the main thread, so the test waits
        // for it before reading it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(str(R.string.passwordError), toastText());
        assertShown(a, R.id.iAalPasswordInputGroup);

        tap(a, R.id.tvVpiInputOne, R.id.tvVpiInputOne, R.id.tvVpiInputTwo, R.id.tvVpiInputThree); // a repeated digit counts
        // a new member: the first-run steps begin
        waitFor(() -> shown(a, R.id.iAalTermsServiceGroup));
        // The keypad is hidden once the terms step is shown.
        assertFalse(shown(a, R.id.iAalPasswordInputGroup));
    }

    @Test
    public void phoneLoginWithTheSmsCodeStoresTheSession() throws Exception {
        HLAnyLoginActivity a = launch(null);
        click(a, R.id.tvVlsPhoneNumberLoginGroup);
        click(a, R.id.tvVplCountryCodeSelect);
        RecyclerView countries = a.findViewById(R.id.rvVplCountryCodeSelect);
        assertShown(a, R.id.rvVplCountryCodeSelect);
        // Clicking row 1 of the country list selects 852, which becomes the country code of the
        // number below.
        countries.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.clRccGroup).performClick();
        idle();
        assertEquals("香港852", text(a, R.id.tvVplCountryCodeShow));

        type(a, R.id.aetVplPhoneNumberInput, "61234567");
        click(a, R.id.tvVplVerificationCodeSend);
        // The server keeps the code it sent, keyed by country code and number; the test waits for
        // it because the send request runs off the main thread.
        waitFor(() -> server.verificationCode("852", "61234567") != null);
        String code = server.verificationCode("852", "61234567");
        type(a, R.id.aetVplVerificationCodeInput, code);
        click(a, R.id.tvVplPhoneNumberLogin);

        waitFor(() -> shown(a, R.id.iAalTermsServiceGroup));
        assertNotNull(SessionStore.getMemberId());
        assertNotNull("token stored", SessionStore.getSessionToken());
        // A phone login stores registration type "1", the phone number as m_id and the SMS code as
        // m_phone_ver, the same keys saveAccount writes.
        assertEquals("1", prefs().getString("m_regis_type", ""));
        assertEquals("61234567", prefs().getString("m_id", ""));
        assertEquals(code, prefs().getString("m_phone_ver", ""));
    }

    @Test
    public void facebookLoginOfTheStandInAccountRegistersTheMember() throws Exception {
        // Set before launch so the login takes this account's id, name and mail; this path stores
        // registration type "2".
        System.setProperty("smeeth.facebook.id", "fb7001");
        System.setProperty("smeeth.facebook.name", "林小姐");
        System.setProperty("smeeth.facebook.email", "lin@example.com");
        HLAnyLoginActivity a = launch(null);
        click(a, R.id.tvVlsFacebookLoginGroup);

        // the Graph "me" answer names the member; no gender yet: the information step
        waitFor(() -> shown(a, R.id.iAalInformationInputGroup));
        assertEquals("林小姐", SessionStore.getNickname());
        assertNotNull(SessionStore.getSessionToken());
        assertEquals("2", prefs().getString("m_regis_type", ""));
        assertEquals("fb7001", prefs().getString("m_id", ""));
        assertEquals("lin@example.com", prefs().getString("ms_mail", ""));
    }

    @Test
    public void googleLoginOfTheStandInAccountRegistersTheMember() throws Exception {
        System.setProperty("smeeth.google.id", "g8001");
        System.setProperty("smeeth.google.name", "王先生");
        System.setProperty("smeeth.google.email", "wang@example.com");
        HLAnyLoginActivity a = launch(null);
        click(a, R.id.tvVlsGoogleLoginGroup);

        // the sign-in screen answers the request 3 the app started
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, signIn.requestCode);
        // The started sign-in activity is built from its own intent, and its result code and
        // intent are then delivered back to the launcher as an activity result.
        ActivityController<?> hub = Robolectric.buildActivity(
                Class.forName(signIn.intent.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                signIn.intent).setup();
        shadowOf(a).receiveResult(signIn.intent, shadowOf(hub.get()).getResultCode(),
                shadowOf(hub.get()).getResultIntent());

        waitFor(() -> shown(a, R.id.iAalInformationInputGroup));
        assertEquals("王先生", SessionStore.getNickname());
        // Registration type "3" marks this login path, next to "1" for phone and "2" for the first
        // social login.
        assertEquals("3", prefs().getString("m_regis_type", ""));
        assertEquals("g8001", prefs().getString("m_id", ""));
        assertEquals("wang@example.com", prefs().getString("ms_mail", ""));
    }

    @Test
    public void firstRunTakesTermsNicknameGenderAndBirthdayThenOpensTheMainScreen() throws Exception {
        // A saved account with no stored password signs in straight away, and a new member begins
        // at the terms step.
        saveAccount("911200003");
        HLAnyLoginActivity a = launch(null);
        waitFor(() -> shown(a, R.id.iAalTermsServiceGroup));

        // the confirm button works only after 3 s
        click(a, R.id.tvVtsTermsServiceConfirm);
        assertShown(a, R.id.iAalTermsServiceGroup);
        // Waits 3.2 s of real time, just past the 3 s lock, while the main looper keeps running.
        pause(3200);
        click(a, R.id.tvVtsTermsServiceConfirm);
        assertShown(a, R.id.iAalNicknameInputGroup);

        type(a, R.id.aetVniNicknameInput, "小安");
        click(a, R.id.tvVniNicknameInputNextStep);
        waitFor(() -> shown(a, R.id.iAalInformationInputGroup));

        a.findViewById(R.id.rbViiGenderFemale).performClick();
        // Rows are zero-based: year row 0, month row 4 (shown as month 5) and day row 9.
        pickBirthday(a, R.id.tvViiBirthdayInputYear, 0);
        pickBirthday(a, R.id.tvViiBirthdayInputMonth, 4);
        pickBirthday(a, R.id.tvViiBirthdayInputDay, 9);
        assertEquals(str(R.string.spaceMonth, "5"), text(a, R.id.tvViiBirthdayInputMonth));
        click(a, R.id.tvViiInformationInputFinish);

        Intent main = waitForMain(a);
        assertNotNull(main);
        // Reads the member back from the server to confirm the saved nickname and gender "2" for
        // the female button.
        JSONObject me = post("/member/info", "m_id", SessionStore.getMemberId(), "target_id", "",
                "token", SessionStore.getSessionToken()).getJSONObject("returnData");
        assertEquals("小安", me.getString("m_nickName"));
        assertEquals("2", me.getString("gender"));
    }

    @Test
    public void chatLoginAfterKeyboardDoneOpensTheMainScreen() throws Exception {
        HLAnyLoginActivity a = launch(null);
        click(a, R.id.tvVlsPhoneNumberLoginGroup);
        // seed member 10001 has a nickname and a gender: no first-run steps
        type(a, R.id.aetVplPhoneNumberInput, "912000001");
        click(a, R.id.tvVplVerificationCodeSend);
        waitFor(() -> server.verificationCode("886", "912000001") != null);
        type(a, R.id.aetVplVerificationCodeInput, server.verificationCode("886", "912000001"));
        ((TextView) a.findViewById(R.id.aetVplVerificationCodeInput)).onEditorAction(6);

        Intent main = waitForMain(a);
        assertEquals(HLMainActivity.class.getName(), main.getComponent().getClassName());
        // The launcher finishes after starting the main screen, and the chat client has been given
        // member id 10001 and the session token.
        waitFor(a::isFinishing);
        assertEquals("10001", ChatSocketClient.getInstance().getUserId());
        assertEquals(SessionStore.getSessionToken(), ChatSocketClient.getInstance().getToken());
        // Building the main screen from that intent and idling checks that it keeps running with
        // this session instead of finishing at once.
        ActivityController<HLMainActivity> mainScreen = Robolectric.buildActivity(HLMainActivity.class, main).setup();
        controllers.add(mainScreen);
        idle();
        assertFalse(mainScreen.get().isFinishing());
    }

    @Test
    public void savedAccountSignsInAndHandsTheDeepLinkToTheMainScreen() throws Exception {
        saveAccount("912000002");
        // dy_id and count are passed to the main screen as extras, while otherid becomes the room
        // name and type becomes the link type in SessionStore.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://share.example/app?otherid=10001&type=7&dy_id=3&count=2"));
        HLAnyLoginActivity a = launch(link);

        Intent main = waitForMain(a);
        assertEquals("3", main.getStringExtra("dy_id"));
        assertEquals("2", main.getStringExtra("count"));
        assertEquals("10001", SessionStore.getRoomName());
        assertEquals("7", SessionStore.getLinkType());
    }

    @Test
    public void theAppsOwnSharedLinkWithoutATypeOpensTheDefaultPage() throws Exception {
        saveAccount("912000001");
        // A shared link without a query; one second of looper time later the main screen has
        // selected tab 3.
        HLAnyLoginActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/app")));

        ActivityController<HLMainActivity> mainScreen = Robolectric.buildActivity(HLMainActivity.class,
                waitForMain(a)).setup();
        controllers.add(mainScreen);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(3, ((com.google.android.material.tabs.TabLayout) mainScreen.get()
                .findViewById(R.id.main_tab)).getSelectedTabPosition());
    }

    @Test
    public void termsAndPrivacyLinksOpenThePolicyPages() throws Exception {
        HLAnyLoginActivity a = launch(null);
        click(a, R.id.tvVlaLoginAgreeTermsService);
        click(a, R.id.tvVlaLoginAgreePrivacyPolicy);

        List<String> urls = new ArrayList<>();
        // The fragments are collected in click order, terms first and privacy second, and each
        // carries the address in its "url" argument.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof PolicyDialogFragment) {
                urls.add(f.getArguments().getString("url"));
            }
        }
        // The expected addresses come from ApiConfig itself, so the test does not depend on fixed
        // URLs.
        assertEquals(List.of(ApiConfig.getInstance().resolveUrl(new ShortFactory(), ""),
                ApiConfig.getInstance().resolveUrl(new ShortAltFactory(), "")), urls);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void otherVersionOrDownloadCheckShowsTheDownloadDialog() throws Exception {
        // A published version other than the app's, with "0", brings up the download dialog.
        server.publish("9.9.9", "0", "");
        HLAnyLoginActivity a = launch(null);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("hlVersionDownloadDialogFragment")
                instanceof VersionDownloadDialogFragment);

        // The app's own version with "1" also brings up the download dialog, and the login choice
        // stays hidden.
        server.publish(versionName(), "1", "");
        HLAnyLoginActivity b = launch(null);
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("hlVersionDownloadDialogFragment"));
        assertFalse(shown(b, R.id.iAalLoginSelectGroup));
    }

    @Test
    public void closingTheUpdateMessageSnoozesItForADay() throws Exception {
        // The app's own version with a message shows an AlertDialog instead of the download
        // dialog.
        server.publish(versionName(), "0", "新版本上線");
        launch(null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof AlertDialog && update.isShowing());
        ((AlertDialog) update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button stores "0" under todayNotShowUploadAlertDialogKey.
        assertEquals("0", LocalStorage.getInstance(HLApplication.getInstance()).get("todayNotShowUploadAlertDialogKey"));

        launch(null);
        // The second launch opens no new dialog, so the latest dialog is still the first one.
        assertEquals(update, ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgotPasswordOnAColdStartStoresTheNewPasswordSentToTheBoundMail() throws Exception {
        // an earlier run signed in with the saved account and bound a mail (PasswordDialogFragment's work)
        saveAccount("911200004");
        HLAnyLoginActivity first = launch(null);
        waitFor(() -> shown(first, R.id.iAalTermsServiceGroup));
        // The mail is bound directly on the server, with action "1" and this member's id.
        post("/member/mail", "m_id", SessionStore.getMemberId(), "action", "1", "mail", "me@example.com");
        // the process ends: the session is gone, the stored password is forgotten
        SessionStore.setMemberId(null);
        LocalStorage storage = LocalStorage.getInstance(HLApplication.getInstance());
        storage.put("USER_PASSWORD", "lost");
        HLAnyLoginActivity a = launch(null);

        click(a, R.id.tvVpiAdvanced);
        // The toast is read at once, without a wait, while the new password is stored only after
        // the server answers.
        assertEquals(str(R.string.newPasswordSend), toastText());
        waitFor(() -> !"lost".equals(storage.get("USER_PASSWORD")));
        // The new password is four digits.
        assertTrue(storage.get("USER_PASSWORD").matches("\\d{4}"));
    }

    @Test
    public void phoneNumberOfTheWrongLengthGetsNoCode() throws Exception {
        HLAnyLoginActivity a = launch(null);
        click(a, R.id.tvVlsPhoneNumberLoginGroup);
        // Five digits are rejected on the device with a toast.
        type(a, R.id.aetVplPhoneNumberInput, "91234");
        click(a, R.id.tvVplVerificationCodeSend);
        assertEquals(str(R.string.phoneNumberLengthError), toastText());
        // After 300 ms the server still holds no code, so no request was sent.
        pause(300);
        assertNull(server.latestVerificationCode());
    }

    @Test
    public void failedChatLoginShowsItsError() throws Exception {
        saveAccount("912000003");
        // With chat stopped, the saved account's sign-in ends in error number "11".
        server.stopChat();
        HLAnyLoginActivity a = launch(null);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("hlApiErrorDialogFragment") != null);
        assertEquals("11", a.getSupportFragmentManager().findFragmentByTag("hlApiErrorDialogFragment")
                .getArguments().getString("api_error_number"));
        // No main screen is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the launcher as the host does and waits for the start-up check to answer. */
    private HLAnyLoginActivity launch(Intent intent) throws Exception {
        // null means a plain launch with ACTION_MAIN; the deep-link tests pass their own VIEW
        // intent.
        Intent i = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        ActivityController<HLAnyLoginActivity> c = Robolectric.buildActivity(HLAnyLoginActivity.class, i).setup();
        controllers.add(c);
        HLAnyLoginActivity a = c.get();
        // The check has ended when either the country code text is filled or the download dialog
        // is present, so this one wait covers both outcomes.
        waitFor(() -> text(a, R.id.tvVplCountryCodeShow).length() > 0
                || a.getSupportFragmentManager().findFragmentByTag("hlVersionDownloadDialogFragment") != null);
        idle();
        return a;
    }

    /** A phone account saved by an earlier sign-in (the prefs the app writes), with its SMS code. */
    private void saveAccount(String phone) throws Exception {
        // The server issues an SMS code for the number under country 886; the code is then written
        // into the same prefs a phone login stores, so the next launch signs in with it.
        post("/member/send_code", "phone", phone, "phone_code", "886", "mac", "");
        prefs().edit().putString("m_regis_type", "1").putString("m_id", phone).putString("m_country", "886")
                .putString("m_phone_ver", server.verificationCode("886", phone)).apply();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("smeeth", Context.MODE_PRIVATE);
    }

    private Intent waitForMain(HLAnyLoginActivity a) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null result is
        // kept in the one-element array, which the lambda can assign to.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private JSONObject post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // fields alternate name and value, and only values are encoded; for example
        // ("m_id","10001","action","1") gives "m_id=10001&action=1". An odd count throws.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
            // Any returnValue other than "0" fails the test, with the whole reply as the message.
            assertEquals(reply.toString(), "0", reply.getString("returnValue"));
            return reply;
        }
    }

    private static void pickBirthday(HLAnyLoginActivity a, int field, int row) throws Exception {
        click(a, field);
        RecyclerView list = a.findViewById(R.id.rvViiDataSelect);
        // Scrolling first makes the row's view holder exist; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        list.scrollToPosition(row);
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvRbs_Date).performClick();
        idle();
        // one confirm button for the three fields: let its click window pass
        pause(1100);
        click(a, R.id.tvViiDataSelectConfirm);
    }

    private static void tap(HLAnyLoginActivity a, int... keys) throws Exception {
        for (int key : keys) {
            click(a, key);
        }
        // All keys are clicked first, then 700 ms of real time pass with the looper running, so
        // the work started by the last key can finish before the asserts.
        pause(700);
    }

    private static void click(HLAnyLoginActivity a, int id) throws Exception {
        // performClick returns false when the view has no click listener, so such a view fails the
        // test here.
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    private static void type(HLAnyLoginActivity a, int id, String text) throws Exception {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    private static String text(HLAnyLoginActivity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static boolean shown(HLAnyLoginActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void assertShown(HLAnyLoginActivity a, int id) {
        // The resource entry name labels the failure, so the message shows which view was hidden.
        assertTrue(a.getResources().getResourceEntryName(id) + " shown", shown(a, id));
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull("no toast", toast);
        // The toast uses a custom view, and its text is read from tvVtn_NoticeText.
        return String.valueOf(((TextView) toast.getView().findViewById(R.id.tvVtn_NoticeText)).getText());
    }

    private static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static String versionName() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The app's own versionName, used by the update tests to publish either a matching or a
        // different version.
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    }

    /** Runs the main looper while real time passes (the app's timers and replies run on other threads). */
    private static void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Real time decides the length of the wait, so timers on other threads get their full
        // delay; the final idle runs whatever they posted last.
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Allows up to 15 s of real time and fails with "timed out"; a condition that is already
        // true returns without running the looper.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    private static void idle() {
        // idle runs only the tasks due now on the main looper; work on other threads needs the
        // sleeps in pause and waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
