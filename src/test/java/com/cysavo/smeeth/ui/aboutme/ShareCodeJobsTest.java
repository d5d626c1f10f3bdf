package com.cysavo.smeeth.ui.aboutme;

import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.click;
import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.openAboutMe;
import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.shown;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.settle;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.AboutMeSettingDialogFragment;
import com.cysavo.smeeth.ui.HLMainActivity;
import com.cysavo.smeeth.ui.HLShareCodeActivity;
import com.cysavo.smeeth.ui.dialog.ShareDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The invitation screen (opened from the settings) and its share dialog, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ShareCodeJobsTest {

    private AboutMeServer server;

    @Before
    public void start() throws Exception {
        server = new AboutMeServer();
        // the error dialog is one shared instance: free it if an earlier screen still holds it
        com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment.getInstance().dismiss();
        settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The invitation screen the way the settings open it. */
    private HLShareCodeActivity invitation(String phone) throws Exception {
        server.login(phone);
        HLMainActivity main = Robolectric.buildActivity(HLMainActivity.class).setup().get();
        click(openAboutMe(main).findViewById(R.id.iv_aboutme_setting));
        click(shown(main, AboutMeSettingDialogFragment.class).getDialog().findViewById(R.id.rl_setting_share));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HLShareCodeActivity.class.getName(), open.getComponent().getClassName());
        return screen(open);
    }

    /** The invitation screen as its openers start it (no extras), once its code is in. */
    private static HLShareCodeActivity screen(Intent open) throws Exception {
        HLShareCodeActivity share = Robolectric.buildActivity(HLShareCodeActivity.class, open).setup().get();
        TextView code = share.findViewById(R.id.tv_my_share_code);
        until(() -> code.getText().length() > 0);
        return share;
    }

    private static String redeem(HLShareCodeActivity share, String code) throws Exception {
        ((EditText) share.findViewById(R.id.et_enter_share_code)).setText(code);
        click(share.findViewById(R.id.tv_finish));
        until(() -> share.isFinishing() || share.getSupportFragmentManager().findFragmentByTag("hlApiErrorDialogFragment") != null);
        DialogFragment error = (DialogFragment) share.getSupportFragmentManager().findFragmentByTag("hlApiErrorDialogFragment");
        if (error == null) {
            return "0";
        }
        String number = error.getArguments().getString("api_error_number");
        error.dismiss();
        settle();
        return number;
    }

    @Test
    public void ownCodeAndCountThenAFriendRedeemsIt() throws Exception {
        HLShareCodeActivity mine = invitation("912000001");
        assertEquals("sm10001", ((TextView) mine.findViewById(R.id.tv_my_share_code)).getText().toString());
        assertEquals("我的邀請碼已被輸入 : 0次", ((TextView) mine.findViewById(R.id.tv_has_entered_count)).getText().toString());

        server.login("911900006");
        HLShareCodeActivity friend = screen(new Intent());
        assertEquals("0", redeem(friend, "sm10001"));
        assertEquals(View.GONE, friend.findViewById(R.id.tv_success_getdiamond).getVisibility()); // shown 1.5 s, then closed
        assertTrue(Integer.parseInt(SessionStore.getCoinAmount()) > 500);

        server.login("912000001");
        HLShareCodeActivity again = screen(new Intent());
        assertEquals("我的邀請碼已被輸入 : 1次", ((TextView) again.findViewById(R.id.tv_has_entered_count)).getText().toString());
    }

    /** The server refuses an unknown code (2003), one's own (2005) and a second code (2006). */
    @Test
    public void refusedCodes() throws Exception {
        server.login("911900007");
        HLShareCodeActivity share = screen(new Intent());
        assertEquals("2003", redeem(share, "nobody"));
        String own = ((TextView) share.findViewById(R.id.tv_my_share_code)).getText().toString();
        assertEquals("2005", redeem(share, own));
        assertEquals("0", redeem(share, "sm10002"));
        HLShareCodeActivity later = screen(new Intent());
        EditText entered = later.findViewById(R.id.et_enter_share_code);
        until(() -> "sm10002".equals(entered.getText().toString()));
        assertTrue(!entered.isEnabled());
        assertEquals("2006", redeem(later, "sm10001"));
    }

    @Test
    public void shareDialogCopiesAndSharesThroughTheApps() throws Exception {
        HLShareCodeActivity share = invitation("912000001");
        // a normal permission, granted at install on a device
        shadowOf(share.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        click(share.findViewById(R.id.tv_go_share));
        ShareDialogFragment dialog = shown(share, ShareDialogFragment.class);
        click(dialog.getDialog().findViewById(R.id.ivDsc_AppIconCopyMessage));
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("sm10001"));

        click(dialog.getDialog().findViewById(R.id.ivDsc_AppIconFacebookMessenger));
        assertEquals("http://play.google.com/store/apps/details?id=com.facebook.orca",
                shadowOf(share).getNextStartedActivity().getDataString());
        click(dialog.getDialog().findViewById(R.id.ivDsc_AppIconLine));
        assertEquals("http://play.google.com/store/apps/details?id=jp.naver.line.android",
                shadowOf(share).getNextStartedActivity().getDataString());

        click(dialog.getDialog().findViewById(R.id.ivDsc_AppIconFacebook));
        settle();
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
    }
}
