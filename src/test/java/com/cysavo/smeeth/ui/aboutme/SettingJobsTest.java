/*
 * Exercises the settings dialog of the about-me tab and each screen it opens, against a stub
 * server that is fresh for each test. settings signs in, builds HLMainActivity, opens the about-me
 * tab and its settings dialog, and keeps the activity in main. Tests then click rows, wait on the
 * main looper for asynchronous replies, and check dialogs, started intents, LocalStorage values
 * and server data read back through api. The password tests enter digits on the dialog's own
 * keypad with type and read its current instruction with prompt.
 */
package com.cysavo.smeeth.ui.aboutme;

import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.click;
import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.openAboutMe;
import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.shown;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.api;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.settle;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.AboutAppDialogFragment;
import com.cysavo.smeeth.ui.AboutMeSettingDialogFragment;
import com.cysavo.smeeth.ui.BuyRecordDialogFragment;
import com.cysavo.smeeth.ui.DiamondSettingFragment;
import com.cysavo.smeeth.ui.HLMainActivity;
import com.cysavo.smeeth.ui.LockListDialogFragment;
import com.cysavo.smeeth.ui.PolicyDialogFragment;
import com.cysavo.smeeth.ui.QuestionDialogFragment;
import com.cysavo.smeeth.ui.activity.HLAnyLoginActivity;
import com.cysavo.smeeth.ui.dialog.PasswordDialogFragment;
import com.cysavo.smeeth.ui.dialog.SignOutDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings dialog of the about-me tab and what it opens, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /**
     * server.server gives the base URL that the fetched pages are checked against.
     */
    private AboutMeServer server;
    /**
     * Only settings assigns this, so a test must call settings before it uses main.
     */
    private HLMainActivity main;

    @Before
    public void start() throws Exception {
        server = new AboutMeServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in, opens tab 4 and its settings; returns the settings dialog. */
    private Dialog settings(String phone) throws Exception {
        // Login comes before the activity is built, so the activity starts with this member's
        // session in place.
        server.login(phone);
        main = Robolectric.buildActivity(HLMainActivity.class).setup().get();
        click(openAboutMe(main).findViewById(R.id.iv_aboutme_setting));
        return shown(main, AboutMeSettingDialogFragment.class).getDialog();
    }

    @Test
    public void messagePriceIsSavedFromTheSlider() throws Exception {
        Dialog settings = settings("912000001");
        click(settings.findViewById(R.id.rl_setting_msg_point));
        Dialog price = shown(main, DiamondSettingFragment.class).getDialog();
        // A VIP member's dialog opens at the saved price, 100 here; progress 5 is the first step
        // of the 500-wide band and reads 1000.
        assertEquals("100", ((TextView) price.findViewById(R.id.edit_diamond_count)).getText().toString());
        ((SeekBar) price.findViewById(R.id.mseekbar)).setProgress(5);
        click(price.findViewById(R.id.edit_diamond_btn));
        // The save is checked twice: locally, through SessionStore.getAvatarUrl where the saved
        // price lands, and on the server as m_msg_coin.
        until(() -> "1000".equals(SessionStore.getAvatarUrl()));
        assertEquals("1000", api(cb -> ApiClient.getInstance().getMemberInfo("10001", "10001",
                SessionStore.getDecodedPayload(), cb)).getString("m_msg_coin"));
    }

    /** VIP ("1"): 100..500 by 100, 1000..9500 by 500, 10000..60000 by 1000; "0" starts at 0. */
    @Test
    public void priceTiers() throws Exception {
        Dialog settings = settings("912000001");
        click(settings.findViewById(R.id.rl_setting_msg_point));
        Dialog price = shown(main, DiamondSettingFragment.class).getDialog();
        SeekBar bar = price.findViewById(R.id.mseekbar);
        TextView count = price.findViewById(R.id.edit_diamond_count);
        // For VIP the bar has 74 positions, 0 to 73. Positions 0..4 give 100..500 (5 steps), 5..22
        // give 1000..9500 (18 steps) and 23..73 give 10000..60000 (51 steps), and each pair below
        // is a band edge.
        assertEquals(73, bar.getMax());
        int[][] vip = {{0, 100}, {4, 500}, {5, 1000}, {22, 9500}, {23, 10000}, {73, 60000}};
        for (int[] p : vip) {
            bar.setProgress(p[0]);
            assertEquals(String.valueOf(p[1]), count.getText().toString());
        }

        // A second dialog is shown directly with SG_check "0"; that scale puts 0 at position 0 and
        // shifts each band up by one, so the max is 74.
        DiamondSettingFragment plain = new DiamondSettingFragment();
        Bundle args = new Bundle();
        args.putString("SG_check", "0");
        plain.setArguments(args);
        plain.show(main.getSupportFragmentManager(), "plain");
        settle();
        SeekBar bar0 = plain.getDialog().findViewById(R.id.mseekbar);
        TextView count0 = plain.getDialog().findViewById(R.id.edit_diamond_count);
        assertEquals(74, bar0.getMax());
        // 5 comes before 0 because SeekBar reports no change when set to its current value, and
        // the bar may already sit at 0.
        int[][] levelZero = {{5, 500}, {0, 0}, {6, 1000}, {24, 10000}, {74, 60000}};
        for (int[] p : levelZero) {
            bar0.setProgress(p[0]);
            assertEquals(String.valueOf(p[1]), count0.getText().toString());
        }
    }

    @Test
    public void belowVipThereIsNoMessagePrice() throws Exception {
        Dialog settings = settings("911900001");
        // 911900001 is below VIP, and its message-price row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.rl_setting_msg_point).getVisibility());
    }

    @Test
    public void coinRecordsAreListed() throws Exception {
        Dialog settings = settings("911900001"); // a new member: one record, the welcome coins
        click(settings.findViewById(R.id.rl_setting_records));
        RecyclerView rows = shown(main, BuyRecordDialogFragment.class).getDialog().findViewById(R.id.rl_record);
        // A new member has one coin record, so the wait ends when a single row is laid out.
        until(() -> rows.getChildCount() == 1);
        assertEquals("新會員禮", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_record_title)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePolicyPages() throws Exception {
        Dialog settings = settings("912000001");
        click(settings.findViewById(R.id.rl_setting_about_app));
        Dialog about = shown(main, AboutAppDialogFragment.class).getDialog();
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        TextView versionText = about.findViewById(R.id.tvSaa_SmeethVer);
        // A reply fills in the version text, so the test waits until it ends with the installed
        // versionName.
        until(() -> versionText.getText().toString().endsWith(version));
        click(about.findViewById(R.id.tvSaa_SmeethPrivacy));
        PolicyDialogFragment policy = shown(main, PolicyDialogFragment.class);
        assertTrue(policy.getArguments().getString("url").startsWith(server.server.getBaseUrl()));

        // closed again before its version reply arrives: the late reply is dropped
        AboutAppDialogFragment first = shown(main, AboutAppDialogFragment.class);
        // performClick is called directly, so nothing runs on the looper before the new dialog is
        // dismissed; it returns true only if a click listener ran.
        assertTrue(settings.findViewById(R.id.rl_setting_about_app).performClick());
        main.getSupportFragmentManager().executePendingTransactions();
        // Any AboutAppDialogFragment other than the first is the one just opened, and it is
        // dismissed before its reply arrives.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AboutAppDialogFragment && f != first) ((AboutAppDialogFragment) f).dismiss();
        }
        main.getSupportFragmentManager().executePendingTransactions();
        // Nothing is asserted afterwards; the test passes if the reply reaching the dismissed
        // dialog in these two seconds throws nothing.
        long later = System.currentTimeMillis() + 2000; // the reply lands meanwhile
        until(() -> System.currentTimeMillis() > later);
    }

    @Test
    public void lineSupportFallsBackToItsStorePage() throws Exception {
        Dialog settings = settings("912000001");
        click(settings.findViewById(R.id.rl_setting_service));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The expected intent is an ACTION_VIEW of a store web page.
        assertEquals("http://play.google.com/store/apps/details?id=jp.naver.line.android", store.getDataString());
    }

    @Test
    public void faqIsTheWebPage() throws Exception {
        Dialog settings = settings("912000001");
        click(settings.findViewById(R.id.rl_setting_question));
        WebView web = shown(main, QuestionDialogFragment.class).getDialog().findViewById(R.id.mWebView);
        // The FAQ dialog's WebView loads a page under the stub server's base URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.server.getBaseUrl()));
    }

    @Test
    public void signOutClearsTheStoreAndReturnsToTheLogin() throws Exception {
        Dialog settings = settings("912000001");
        // A password is seeded so the test can see sign-out remove it.
        LocalStorage.getInstance(HLApplication.getInstance()).put("USER_PASSWORD", "1234");
        click(settings.findViewById(R.id.rl_setting_signout));
        click(shown(main, SignOutDialogFragment.class).getDialog().findViewById(R.id.tvDso_SignOutConfirm));
        assertEquals(HLAnyLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(LocalStorage.getInstance(HLApplication.getInstance()).get("USER_PASSWORD"));
    }

    private void type(Dialog d, String digits) {
        // keys is indexed by digit value: c - '0' maps '5' to 5 and so to tvVpiInputFive, and any
        // character outside 0-9 falls off the array and throws.
        int[] keys = {R.id.tvVpiInputZero, R.id.tvVpiInputOne, R.id.tvVpiInputTwo, R.id.tvVpiInputThree,
                R.id.tvVpiInputFour, R.id.tvVpiInputFive, R.id.tvVpiInputSix, R.id.tvVpiInputSeven,
                R.id.tvVpiInputEight, R.id.tvVpiInputNine};
        for (char c : digits.toCharArray()) {
            // Keys are pressed back to back with no looper time between them, so callers wait with
            // until for the dialog to move on.
            d.findViewById(keys[c - '0']).performClick();
        }
    }

    /** Opens the password dialog, enters 1234 twice and types a mail at the mail step it reaches. */
    private PasswordDialogFragment newPasswordAtItsMail(Dialog settings) throws InterruptedException {
        click(settings.findViewById(R.id.rl_setting_password));
        PasswordDialogFragment fragment = shown(main, PasswordDialogFragment.class);
        Dialog pw = fragment.getDialog();
        type(pw, "1234");
        // The prompt turning to conformPassword shows the first four digits were taken.
        until(() -> main.getString(R.string.conformPassword).equals(prompt(pw)));
        type(pw, "1234");
        // The mail is typed but not confirmed, so each caller chooses what happens next.
        until(() -> pw.findViewById(R.id.iDpiMailInput).getVisibility() == View.VISIBLE);
        ((EditText) pw.findViewById(R.id.etVmiInputMail)).setText("rain@example.com");
        return fragment;
    }

    private static String prompt(Dialog d) {
        // The keypad's instruction line, which changes at each step and on each error.
        return ((TextView) d.findViewById(R.id.tvVpiPasswordInput)).getText().toString();
    }

    @Test
    public void passwordIsSetTwiceWithAMailThenChangedAndDeleted() throws Exception {
        Dialog settings = settings("912000001");
        LocalStorage store = LocalStorage.getInstance(HLApplication.getInstance());
        Dialog pw = newPasswordAtItsMail(settings).getDialog();
        // Confirming the mail stores both the password and the mail in LocalStorage once the reply
        // lands.
        click(pw.findViewById(R.id.tvVmiInputConform));
        until(() -> "1234".equals(store.get("USER_PASSWORD")));
        assertEquals("rain@example.com", store.get("USER_MAIL"));

        click(settings.findViewById(R.id.rl_setting_password));
        Dialog change = shown(main, PasswordDialogFragment.class).getDialog();
        // With a password stored, the dialog opens on its modify panel rather than on a new entry.
        assertEquals(View.VISIBLE, change.findViewById(R.id.iDpiPasswordModify).getVisibility());
        click(change.findViewById(R.id.tvVpmModifyPassword));
        // Changing asks for the old password, then the new one twice, and each step shows in the
        // prompt.
        type(change, "1234");
        until(() -> main.getString(R.string.inputNewPassword).equals(prompt(change)));
        type(change, "5577"); // a repeated digit counts each time
        until(() -> main.getString(R.string.conformPassword).equals(prompt(change)));
        type(change, "5577");
        until(() -> "5577".equals(store.get("USER_PASSWORD"))); // the bound mail is sent again

        click(settings.findViewById(R.id.rl_setting_password));
        Dialog delete = shown(main, PasswordDialogFragment.class).getDialog();
        // Deleting asks once for the current password, which is now 5577.
        click(delete.findViewById(R.id.tvVpmDeletePassword));
        type(delete, "5577");
        until(() -> store.get("USER_PASSWORD") == null);
    }

    /** Closed while the mail request is out, it still stores the password; closed in the pause after a
     *  fourth digit, that step does not run. */
    @Test
    public void passwordDialogClosedEarly() throws Exception {
        Dialog settings = settings("912000001");
        LocalStorage store = LocalStorage.getInstance(HLApplication.getInstance());
        PasswordDialogFragment set = newPasswordAtItsMail(settings);
        // The dialog is dismissed right after the click, before any reply is handled.
        assertTrue(set.getDialog().findViewById(R.id.tvVmiInputConform).performClick());
        set.dismiss();
        main.getSupportFragmentManager().executePendingTransactions();
        until(() -> "1234".equals(store.get("USER_PASSWORD")));

        click(settings.findViewById(R.id.rl_setting_password));
        PasswordDialogFragment delete = shown(main, PasswordDialogFragment.class);
        click(delete.getDialog().findViewById(R.id.tvVpmDeletePassword));
        type(delete.getDialog(), "1234");
        // Four digits start a pause before the delete step acts, and the dialog is dismissed
        // inside that pause.
        delete.dismiss();
        main.getSupportFragmentManager().executePendingTransactions();
        long later = System.currentTimeMillis() + 1500; // past the half-second pause
        until(() -> System.currentTimeMillis() > later);
        assertEquals("1234", store.get("USER_PASSWORD"));
    }

    /** A second entry that differs, or a wrong old password, starts that step again. */
    @Test
    public void passwordStepsRefuseWrongEntries() throws Exception {
        Dialog settings = settings("912000001");
        LocalStorage store = LocalStorage.getInstance(HLApplication.getInstance());
        click(settings.findViewById(R.id.rl_setting_password));
        PasswordDialogFragment first = shown(main, PasswordDialogFragment.class);
        Dialog pw = first.getDialog();
        type(pw, "1234");
        until(() -> main.getString(R.string.conformPassword).equals(prompt(pw)));
        type(pw, "4321");
        // 1234 and then 4321 don't match, so the retry prompt shows and nothing is stored.
        until(() -> main.getString(R.string.passwordInputErrorPleaseTryAgainInput).equals(prompt(pw)));
        assertNull(store.get("USER_PASSWORD"));
        first.dismiss();
        settle();

        // Seeding a password and mail directly opens the next dialog in modify mode without the
        // set-up steps.
        store.put("USER_PASSWORD", "1234");
        store.put("USER_MAIL", "rain@example.com");
        click(settings.findViewById(R.id.rl_setting_password));
        Dialog change = shown(main, PasswordDialogFragment.class).getDialog();
        click(change.findViewById(R.id.tvVpmModifyPassword));
        type(change, "9876");
        // A wrong old password, 9876, brings back the retry prompt, and the right one moves on
        // while the stored value stays the same.
        until(() -> main.getString(R.string.passwordInputErrorPleaseTryAgainInput).equals(prompt(change)));
        type(change, "1234");
        until(() -> main.getString(R.string.inputNewPassword).equals(prompt(change)));
        assertEquals("1234", store.get("USER_PASSWORD"));
    }

    @Test
    public void blockListUnblocks() throws Exception {
        server.login("912000001");
        // As 912000001, the test reports 10003 with the "ba" flag so the block list holds one
        // entry; settings then signs in again and builds the activity.
        api(cb -> ApiClient.getInstance().reportComment("10001", "10003", SessionStore.getDecodedPayload(), "ba", cb));
        Dialog settings = settings("912000001");
        click(settings.findViewById(R.id.rl_setting_blacklist));
        RecyclerView rows = shown(main, LockListDialogFragment.class).getDialog().findViewById(R.id.mRecyclerView);
        until(() -> rows.getChildCount() == 1);
        assertEquals("米米", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        click(rows.getChildAt(0).findViewById(R.id.btn_lock));
        // Unblocking empties the adapter, and the server's list reads back as an empty JSON array.
        until(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals("[]", api(cb -> ApiClient.getInstance().fetchLockList("10001", SessionStore.getDecodedPayload(), cb))
                .getString("list"));
    }

    @Test
    public void pushToggleIsStored() throws Exception {
        Dialog settings = settings("912000001");
        LocalStorage store = LocalStorage.getInstance(HLApplication.getInstance());
        // Each click flips isOpenFireMessage: the first stores "0" and the second "1".
        click(settings.findViewById(R.id.iv_pust_btn));
        assertEquals("0", store.get("isOpenFireMessage"));
        click(settings.findViewById(R.id.iv_pust_btn));
        assertEquals("1", store.get("isOpenFireMessage"));

        // with the system's notifications off, turning it on asks to open the settings and stays off
        shadowOf((android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        // The first click turns it off, and the second is the attempt to turn it back on.
        click(settings.findViewById(R.id.iv_pust_btn));
        click(settings.findViewById(R.id.iv_pust_btn));
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("0", store.get("isOpenFireMessage"));
    }
}
