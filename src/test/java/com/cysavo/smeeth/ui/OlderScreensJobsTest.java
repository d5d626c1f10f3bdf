/*
 * Exercises the older screens end to end against a stub server: paid chat file viewing, post text
 * editing, the coin store, the splash password gate and the login and sign-up flows. Each test
 * builds the screen with the extras its old opener passes, drives views by id, and uses `waitFor`
 * to let network callbacks reach the main looper. Several tests flip process-wide state (the
 * billing hook, the CN flag, social sign-in system properties, the chat socket), and `stopServer`
 * resets all of it so one test's settings do not leak into the next. Login tests first fetch
 * config so `ApiConfig` points at the stub server's addresses.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.TestLogin.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.PlayBillingPayments;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.ApiUrls;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.AppPreferences;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.HLBuyDiamond;

import org.json.JSONArray;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs of the older-version screens, started with the extras their old openers pass. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // The config URL property is set before any client call so `ApiConfig` fetches config from
        // this test's stub server.
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Resets the shared state tests change, in reverse of setup; the server stops last, after
        // the socket closes.
        PlayBillingPayments.payTo(null);
        ApiUrls.isCnVersion = false;
        for (String p : new String[]{"smeeth.facebook.id", "smeeth.google.id", "smeeth.google.name",
                "smeeth.google.email"}) {
            System.clearProperty(p);
        }
        ChatSocketClient.getInstance().setConnectionListener(null);
        ChatSocketClient.getInstance().closeSocket();
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    // ---------------------------------------------------------------- helpers

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        // Polls up to 15 s, advancing the main looper 20 ms and sleeping 5 ms per round so
        // background replies get posted and run. The condition is evaluated once more in the final
        // assert, which matters for conditions that consume state.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The version/config check, as the start screen makes it before the login screens. */
    private static void config() throws Exception {
        // The config reply carries the API, IM and file-view addresses; `buildAllUrls` is called
        // after all three are set.
        JSONObject config = call(r -> ApiClient.getInstance().registerPhoneAlt("2", "mac", r));
        ApiConfig.getInstance().setBaseUrl(config.getString("api_address"));
        ApiConfig.getInstance().setAlternateBaseUrl(config.getString("IM_Path"));
        ApiConfig.getInstance().setVideoBaseUrl(config.getString("viewfile_URL"));
        ApiConfig.getInstance().buildAllUrls();
    }

    /** Config, then a phone login; the session is this member's, as after the old login. */
    private String login(String phone) throws Exception {
        JSONObject m = com.cysavo.smeeth.TestLogin.login(server, phone);
        // The coin balance screens display is taken from the login reply, so coin assertions start
        // from it.
        SessionStore.setCoinAmount(m.getString("m_rhinestone_coin"));
        return m.getString("m_id");
    }

    private static File picture() throws Exception {
        File f = File.createTempFile("pic", ".jpg");
        // Four bytes so the uploaded file is non-empty.
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
        return f;
    }

    private static void click(Activity a, int id) {
        // Asserting `performClick` returns true ensures the view had a click listener.
        assertTrue(a.findViewById(id).performClick());
    }

    // ---------------------------------------------------------------- HLChatRoomViewFileActivity

    /** A paid chat picture from another member, with the extras the old chat room passes for it. */
    private Intent chatFile(String price) throws Exception {
        // Logging in as the viewer first makes that member exist; the second login leaves the
        // session on the sender, who uploads.
        String viewer = login("911300001");
        String sender = login("911300002");
        String[] done = new String[1];
        ChatroomUploader up = new ChatroomUploader();
        up.setCallback(new ChatroomUploader.ChatroomUploadCallback() {
            @Override
            public void onSuccess(String json) {
                done[0] = json;
            }

            @Override
            public void onFailure(String json) {
                done[0] = json;
            }
        });
        // `done[0]` is read right after `upload` returns, so this relies on the callback having
        // run by then; both outcomes store the reply, so a failure shows up in the `returnValue`
        // check.
        up.upload(picture().getPath(), SessionStore.getDecodedPayload(), sender, "", "2", price, viewer, "0");
        assertEquals("0", new JSONObject(done[0]).getString("returnValue"));

        // Back to the viewer's session, since the viewer is the one who must unlock.
        login("911300001");
        JSONObject history = call(r -> ApiClient.getInstance().fetchReplies(viewer, sender, "0", "10",
                SessionStore.getDecodedPayload(), r));
        JSONArray groups = history.getJSONArray("list");
        // The newest message is the last one of the last group, which is the picture just sent;
        // unlock "0" means it is still locked for the viewer.
        JSONArray msgs = groups.getJSONObject(groups.length() - 1).getJSONArray("msg_list");
        JSONObject m = msgs.getJSONObject(msgs.length() - 1);
        assertEquals("0", m.getString("unlock"));

        Intent intent = new Intent().putExtra("ifDynamic", false);
        for (String key : new String[]{"cr_id", "cr_m_id", "cr_msg_type", "cr_msg", "cr_send_at", "cr_filename",
                "cr_filepay", "cr_dy_id", "unlock", "cr_video_img", "dy_filename", "dy_video_img", "dy_title"}) {
            // Every field is passed as a string extra, copied from the history message.
            intent.putExtra(key, m.getString(key));
        }
        return intent;
    }

    @Test
    public void chatFileUnlocksWithCoins() throws Exception {
        Intent intent = chatFile("30");
        Activity a = Robolectric.buildActivity(HLChatRoomViewFileActivity.class, intent).setup().get();
        View unlock = a.findViewById(R.id.ll_chatroom_viewfile_unlock);
        waitFor(() -> unlock.getVisibility() == View.VISIBLE);
        // The label shows the price from the `cr_filepay` extra.
        assertEquals("以30水鑽進行解鎖", ((TextView) a.findViewById(R.id.tv_chatroom_viewfile_unlock)).getText().toString());

        unlock.performClick();
        waitFor(() -> unlock.getVisibility() == View.GONE);
        // From a starting balance of 500, an unlock at 30 leaves 500 - 30 = 470.
        assertEquals("470", SessionStore.getCoinAmount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_camera_download_complete).getVisibility());
    }

    @Test
    public void chatFileDearerThanTheCoinsOpensTheStore() throws Exception {
        // At 600 the price exceeds the 500-coin balance, so no unlock is sent.
        Activity a = Robolectric.buildActivity(HLChatRoomViewFileActivity.class, chatFile("600")).setup().get();
        View unlock = a.findViewById(R.id.ll_chatroom_viewfile_unlock);
        waitFor(() -> unlock.getVisibility() == View.VISIBLE);
        unlock.performClick();
        // Instead the store screen is started, and the unlock bar stays visible since nothing was
        // bought.
        assertEquals(HLBuyDiamond.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, unlock.getVisibility());
    }

    /** Closed at once, the viewer shows nothing late; closed while a video plays, the player goes too. */
    @Test
    public void chatFileViewerClosedEarlyOrDuringAVideo() throws Exception {
        Intent intent = chatFile("30");
        // Destroyed straight after setup, before the delayed access check can return.
        Robolectric.buildActivity(HLChatRoomViewFileActivity.class, intent).setup().pause().stop().destroy();
        long later = System.currentTimeMillis() + 1500; // the 300 ms delay, the access check and its reply
        waitFor(() -> System.currentTimeMillis() > later);

        // Sets up players so the video branch can prepare one under Robolectric.
        OlderMediaCameraJobsTest.preparedPlayers();
        ActivityController<HLChatRoomViewFileActivity> video = Robolectric.buildActivity(
                HLChatRoomViewFileActivity.class, intent.putExtra("cr_msg_type", "1")).setup();
        org.wysaid.view.VideoPlayerGLSurfaceView player = video.get().findViewById(R.id.vv_chatroom_viewfile_video);
        waitFor(() -> player.getPlayer() != null);
        video.pause().stop().destroy();
        // Destroying the screen must release the player, leaving the view without one.
        assertNull(player.getPlayer());
    }

    // ---------------------------------------------------------------- HLDynamicEditActivity

    @Test
    public void editedPostTextIsSaved() throws Exception {
        String mid = login("911300011");
        File pic = picture();
        new DynamicUploader().upload(pic.getPath(), pic.getPath(), SessionStore.getDecodedPayload(), mid, "舊的說明",
                "2", "0", "ALL");
        JSONObject post = call(r -> ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(),
                mid, "0", "10", r)).getJSONArray("list").getJSONObject(0);

        // The extras the old edit opener passes: member, token, post id, its current text and file
        // details.
        Intent intent = new Intent().putExtra("m_id", mid).putExtra("token", SessionStore.getDecodedPayload())
                .putExtra("dy_id", post.getString("dy_id")).putExtra("dy_text", "舊的說明")
                .putExtra("file_name", "f").putExtra("file_type", "2");
        ActivityController<HLDynamicEditActivity> c = Robolectric.buildActivity(HLDynamicEditActivity.class, intent).setup();
        HLDynamicEditActivity a = c.get();
        // The edit screen opens an input dialog on setup; the latest dialog is taken as it.
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input_dialog)).setText("新的說明");
        input.findViewById(R.id.tv_input_dialog_send).performClick();
        // Sending from the dialog copies the new text into the screen before anything is saved.
        assertEquals("新的說明", ((TextView) a.findViewById(R.id.tv_dynamic_edit_fragment_content)).getText().toString());

        click(a, R.id.rl_dynamic_edit_fragment_confirm);
        waitFor(a::isFinishing);
        // Confirming saves, finishes with `RESULT_OK` and returns the new text as `modifiedText`
        // for the opener.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("新的說明", shadowOf(a).getResultIntent().getStringExtra("modifiedText"));
        JSONObject saved = call(r -> ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(),
                mid, "0", "10", r)).getJSONArray("list").getJSONObject(0);
        // The server copy must hold the new text too, so the save reached the API, not just the
        // result intent.
        assertEquals("新的說明", saved.getString("dy_title"));
    }

    // ---------------------------------------------------------------- HLBuyDiamond

    /** Binds the first store row the way the list does and taps its price. */
    private static void buyFirstItem(HLBuyDiamond a) throws InterruptedException {
        // Rows are created and bound by hand through the adapter, as the list would, so the test
        // does not depend on layout producing them.
        RecyclerView list = a.findViewById(R.id.rl_buy);
        waitFor(() -> list.getAdapter() != null);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        TextView price = holder.itemView.findViewById(R.id.btn_150);
        assertEquals("NT. 150", price.getText().toString());
        // Pending main-looper work is drained before the click so the row's setup has run.
        shadowOf(Looper.getMainLooper()).idle();
        price.performClick();
    }

    /** The sources ship no billing key, so even a purchase Play reports paid fails the signature check. */
    @Test
    public void paidPurchaseWithoutTheAppsKeyFailsVerification() throws Exception {
        String mid = login("911300021");
        // Routes purchases to the stub server's Play payment handler, so Play reports the purchase
        // as paid.
        PlayBillingPayments.payTo(server::playPayment);
        HLBuyDiamond a = Robolectric.buildActivity(HLBuyDiamond.class).setup().get();
        TextView amount = a.findViewById(R.id.tv_amount);
        assertEquals("500", amount.getText().toString());

        buyFirstItem(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 4 s of looper time the balance is still 500, both on screen and on the server.
        assertEquals("500", amount.getText().toString());
        assertEquals("500", call(r -> ApiClient.getInstance().getMemberInfo(mid, mid, SessionStore.getDecodedPayload(),
                r)).getString("m_rhinestone_coin"));
    }

    @Test
    public void unpaidPurchaseCreditsNothing() throws Exception {
        String mid = login("911300022");
        // No payment hook is set (it is cleared after each test), so the purchase is not paid.
        HLBuyDiamond a = Robolectric.buildActivity(HLBuyDiamond.class).setup().get();
        buyFirstItem(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("500", ((TextView) a.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("500", call(r -> ApiClient.getInstance().getMemberInfo(mid, mid, SessionStore.getDecodedPayload(),
                r)).getString("m_rhinestone_coin"));
    }

    @Test
    public void cnModeOpensTheWebShop() throws Exception {
        login("911300031");
        // With the CN flag set, the store uses its web shop button instead of in-app billing.
        ApiUrls.isCnVersion = true;
        HLBuyDiamond a = Robolectric.buildActivity(HLBuyDiamond.class).setup().get();
        click(a, R.id.tv_buy_mycard);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The shop is opened in a browser with an `ACTION_VIEW` intent whose URL carries the
        // member's id.
        assertTrue(shop.getDataString(), shop.getDataString().startsWith("https://shop.example/Stored_value/Index?user_id="));
    }

    @Test
    public void cnModeWithTheStoreOffShowsTheServiceNotice() throws Exception {
        login("911300032");
        // The stub reports the store as closed, so the screen shows a service notice dialog
        // instead.
        server.setStoreOn(false);
        ApiUrls.isCnVersion = true;
        HLBuyDiamond a = Robolectric.buildActivity(HLBuyDiamond.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_service));
        click(a, R.id.tv_buy_mycard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tapping the shop button while closed starts nothing within 1 s.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- HLSplashActivity

    private static Intent nextStarted(Activity a) {
        // `getNextStartedActivity` removes the intent from the queue, so a second call returns
        // null.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void splashAsksTheStoredPasswordThenLogsInAndOpensMain() throws Exception {
        LocalStorage store = LocalStorage.getInstance(RuntimeEnvironment.getApplication());
        // Credentials as a previous login left them in local storage; the splash screen reads them
        // to decide on the password gate.
        store.put("USER_PASSWORD", "1234");
        store.put("USER_IDENTIFIER", "fb-778");
        store.put("USER_NICKNAME", "阿明");
        store.put("USER_REGIS_TYPE", "2");
        store.put("USER_ID_FB_GOOGLE_PHONE", "fb-778");
        store.put("USER_IMEI", "");
        HLSplashActivity a = Robolectric.buildActivity(HLSplashActivity.class).setup().get();
        // The gate appears as a dialog fragment once the splash screen has checked storage.
        waitFor(() -> !a.getSupportFragmentManager().getFragments().isEmpty());
        Fragment gate = a.getSupportFragmentManager().getFragments().get(0);
        android.app.Dialog d = ((DialogFragment) gate).getDialog();
        ((EditText) d.findViewById(R.id.et_check_password)).setText("1111");
        d.findViewById(R.id.tv_check_password_confirm).performClick();
        // A wrong password ("1111" against the stored "1234") shows the error text and keeps the
        // gate open.
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_check_password_error).getVisibility());

        ((EditText) d.findViewById(R.id.et_check_password)).setText("1234");
        d.findViewById(R.id.tv_check_password_confirm).performClick();
        Intent[] main = new Intent[1];
        // The first non-null intent is kept in `main[0]` because `waitFor` evaluates the condition
        // again after the loop, and a second `nextStarted` would return null.
        waitFor(() -> (main[0] = main[0] != null ? main[0] : nextStarted(a)) != null);
        assertEquals(HLMainActivity.class.getName(), main[0].getComponent().getClassName());
        // After the login, the identifier in the session matches the member id.
        assertEquals(SessionStore.getMemberId(), SessionStore.getIdentifier());
    }

    // ---------------------------------------------------------------- HLLoginActivity

    private static void pickFirstOption() {
        // The picker opens as a popup window; its list's first row is bound by hand and its item
        // clicked to choose it.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView list = content.findViewById(R.id.rl_basic_option);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.tv_date_item).performClick();
    }

    @Test
    public void phoneLoginWithNicknameAndBirthdayOpensMain() throws Exception {
        HLLoginActivity a = openLogin();
        ViewPager pager = phoneLoginToTheTerms(a, "911300041");
        waitFor(() -> a.findViewById(R.id.tv_login_agree) != null);
        click(a, R.id.tv_login_agree);
        // Agreeing to the terms moves the pager from page 2 to page 3, the nickname page.
        waitFor(() -> pager.getCurrentItem() == 3 && a.findViewById(R.id.et_register_nickName) != null);

        EditText nickname = a.findViewById(R.id.et_register_nickName);
        nickname.setText("幹你娘");
        click(a, R.id.iv_register_next);
        // A nickname the ban check rejects shows the ban notice and keeps the pager on page 3.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_nickname_ban).getVisibility());
        nickname.setText("小明");
        click(a, R.id.iv_register_next);
        // An accepted nickname moves to page 4, the basic info page.
        waitFor(() -> pager.getCurrentItem() == 4 && a.findViewById(R.id.rl_basic_year) != null);

        // This choice is what the later `m_gender` "2" assertion checks on the server.
        click(a, R.id.iv_basic_f);
        // submit waits for a year as well as a month and a day
        for (int id : new int[]{R.id.rl_basic_month, R.id.rl_basic_day, R.id.rl_basic_year}) {
            // The button must still be disabled before each pick, so after month and day alone it
            // stays off; only the third pick, the year, enables it.
            assertFalse(a.findViewById(R.id.btn_basic_submit).isEnabled());
            click(a, id);
            pickFirstOption();
        }
        click(a, R.id.btn_basic_submit);
        Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = main[0] != null ? main[0] : nextStarted(a)) != null);
        assertEquals(HLMainActivity.class.getName(), main[0].getComponent().getClassName());
        String mid = SessionStore.getMemberId();
        // The profile is read back from the server to confirm the sign-up saved nickname and
        // gender.
        JSONObject me = call(r -> ApiClient.getInstance().getMemberInfo(mid, mid, SessionStore.getDecodedPayload(), r));
        assertEquals("小明", me.getString("m_nickName"));
        assertEquals("2", me.getString("m_gender"));
    }

    /** Signs a phone in with the code the server sent, up to the terms page once its agree button unlocks. */
    private ViewPager phoneLoginToTheTerms(HLLoginActivity a, String phone) throws Exception {
        ViewPager pager = a.findViewById(R.id.login_viewpager);
        click(a, R.id.iv_login_mobile_MobileLogin);
        waitFor(() -> a.findViewById(R.id.et_login_mobile_phoneNumber) != null);
        ((EditText) a.findViewById(R.id.et_login_mobile_phoneNumber)).setText(phone);
        // Asks the stub server to send a code; the test then reads the code the server recorded
        // for this phone.
        click(a, R.id.tv_login_mobile_verifyInput);
        waitFor(() -> server.verificationCode("886", phone) != null);
        ((EditText) a.findViewById(R.id.et_login_mobile_verifyInput)).setText(server.verificationCode("886", phone));
        click(a, R.id.rl_login_mobile_loginButton);
        // Page 2 is the terms page, reached once the code login succeeds.
        waitFor(() -> pager.getCurrentItem() == 2);

        // Three seconds of main-looper time let delayed work on the terms page run before its
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return pager;
    }

    /** A seeded member signs in on a device without an id, with the code as its label shows it. */
    @Test
    public void phoneLoginWithoutADeviceIdSignsTheSeededMemberIn() throws Exception {
        // A null device id exercises the path where the phone provides no id.
        HLLoginActivity a = openLogin(null);
        phoneLoginToTheTerms(a, "912000001");
        click(a, R.id.tv_login_agree);
        Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = main[0] != null ? main[0] : nextStarted(a)) != null);
        assertEquals(HLMainActivity.class.getName(), main[0].getComponent().getClassName());
        // The seeded member's id and nickname come from the stub server's seed data, not from this
        // test.
        assertEquals("10001", SessionStore.getMemberId());
        assertEquals("小雨", SessionStore.getNickname());
    }

    private HLLoginActivity openLogin() throws Exception {
        // A fixed device id, so the default login path has one.
        return openLogin("356938035643809");
    }

    /** The old login screen with the phone-state permission held, on its options page. */
    private HLLoginActivity openLogin(String deviceId) throws Exception {
        config();
        // Both phone-state permissions are granted so the screen can read the device id without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(deviceId);
        HLLoginActivity a = Robolectric.buildActivity(HLLoginActivity.class).setup().get();
        // The Facebook button appearing shows the options page has been laid out.
        waitFor(() -> a.findViewById(R.id.iv_login_mobile_FacebookLogin) != null);
        return a;
    }

    @Test
    public void facebookSignUpLeadsToTheTermsPage() throws Exception {
        // The sign-in flow reads the Facebook id from this system property, which `stopServer`
        // clears.
        System.setProperty("smeeth.facebook.id", "fb9101");
        HLLoginActivity a = openLogin();
        click(a, R.id.iv_login_mobile_FacebookLogin);
        ViewPager pager = a.findViewById(R.id.login_viewpager);
        waitFor(() -> pager.getCurrentItem() == 2);
        AppPreferences prefs = AppPreferences.getInstance(a);
        // Registration type "2" and the id are stored for a Facebook sign-up, and a session
        // payload is set.
        assertEquals("2", prefs.get("USER_REGIS_TYPE"));
        assertEquals("fb9101", prefs.get("USER_ID_FB_GOOGLE_PHONE"));
        assertNotNull(SessionStore.getDecodedPayload());
    }

    @Test
    public void googleSignUpLeadsToTheTermsPage() throws Exception {
        System.setProperty("smeeth.google.id", "g9201");
        System.setProperty("smeeth.google.name", "陳先生");
        System.setProperty("smeeth.google.email", "chen@example.com");
        HLLoginActivity a = openLogin();
        click(a, R.id.iv_login_mobile_GoogleLogin);
        // Google sign-in starts an activity for a result; Robolectric does not run it, so the test
        // builds that activity itself and hands its result back.
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<?> hub = Robolectric.buildActivity(
                Class.forName(signIn.intent.getComponent().getClassName()).asSubclass(Activity.class),
                signIn.intent).setup();
        shadowOf(a).receiveResult(signIn.intent, shadowOf(hub.get()).getResultCode(),
                shadowOf(hub.get()).getResultIntent());
        ViewPager pager = a.findViewById(R.id.login_viewpager);
        waitFor(() -> pager.getCurrentItem() == 2);
        AppPreferences prefs = AppPreferences.getInstance(a);
        // A Google sign-up stores registration type "3" and the Google id.
        assertEquals("3", prefs.get("USER_REGIS_TYPE"));
        assertEquals("g9201", prefs.get("USER_ID_FB_GOOGLE_PHONE"));
    }

    @Test
    public void termsLinkOpensThePolicyPage() throws Exception {
        HLLoginActivity a = openLogin();
        click(a, R.id.tv_login_policy_service);
        shadowOf(Looper.getMainLooper()).idle();
        // The policy page is shown as a fragment whose arguments carry its URL and title.
        Fragment page = a.getSupportFragmentManager().getFragments().get(0);
        assertEquals(ApiUrls.POLICY_URL, page.getArguments().getString("url"));
        // The policy URL is built from the stub server's base address.
        assertTrue(ApiUrls.POLICY_URL.startsWith(server.getBaseUrl()));
        assertEquals("服務條款", page.getArguments().getString("title"));
    }
}
