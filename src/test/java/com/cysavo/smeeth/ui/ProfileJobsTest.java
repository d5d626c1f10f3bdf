/*
 * Robolectric tests that show AboutItDialogFragment in a bare AppCompatActivity with an m_s_id
 * argument and drive it by clicks. They check its views, the dialogs and activities it starts,
 * and, through fetchSubInfo, the follow and block state the server then reports. Each test signs
 * in through ExploreSession in signIn, then calls open to show the profile and wait until its
 * toolbar menu is visible. Clicks go through tap, which first moves the shared TestScheduler past
 * the click throttle. Host activities are collected in hosts so stop can close them before it
 * resets the Rx hooks, the VIP level and the session.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.ExploreSession.await;
import static com.cysavo.smeeth.TestLogin.call;
import static com.cysavo.smeeth.ui.ExploreSession.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.activity.HLChatRoomActivityV2;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** The member profile (ui/dialog/AboutItDialogFragment), opened with the m_s_id its openers pass. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobsTest {

    /**
     * Signs members in for each test; stop ends it after every test.
     */
    private ExploreSession session;
    /**
     * Id of the viewing member from signIn, passed as the viewer to fetchSubInfo and as the
     * reported member in the blocking test.
     */
    private String me;
    private AppCompatActivity host;
    /**
     * Every host activity made by open, so stop can close each one, also when a test opens a
     * profile twice.
     */
    private final java.util.List<ActivityController<AppCompatActivity>> hosts = new java.util.ArrayList<>();
    /**
     * The profile last shown by open; view and text look up views inside it.
     */
    private AboutItDialogFragment profile;

    /** The clock of the one-second click throttles (RxBinding's throttleFirst). */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void signIn() throws Exception {
        // Cleared before anything is shown, so each test starts from the reset state of
        // ErrorDialogState.
        com.cysavo.smeeth.ui.ErrorDialogState.reset();
        // Every computation scheduler the app asks for becomes the test clock, so click throttles
        // only let time pass when tap advances it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        session = new ExploreSession();
        // Signs in the viewing member; tests that sign in other members sign this one in again
        // afterwards, so later calls run as it.
        me = session.login("911200001", "訪客");
    }

    @After
    public void stop() {
        for (ActivityController<AppCompatActivity> h : hosts) h.close();
        // Puts back Rx's default schedulers and VIP level 0, which
        // buttonHidesWhenTheyBlockedMeAndOffersChatToVip raises to 1.
        RxJavaPlugins.reset();
        SessionStore.setVipLevel("0");
        session.stop();
    }

    /** Shows the profile of this member the way its openers do, and waits for both replies. */
    private void open(String memberId) throws Exception {
        // Each open builds a new host, so a second open after dismiss starts with an empty
        // fragment manager.
        host = hostActivity();
        Bundle args = new Bundle();
        // m_s_id is the key the member id is passed under; the same key is checked later on the
        // wall the profile opens.
        args.putString("m_s_id", memberId);
        profile = new AboutItDialogFragment();
        profile.setArguments(args);
        // shown looks for this tag in followThenChatOpensTheChatRoom to prove the profile is gone.
        profile.show(host.getSupportFragmentManager(), "HLAboutItDialogFragmentV2");
        // Waits until the view exists and the toolbar menu is visible, then calls settle before
        // the test reads anything.
        await(() -> profile.getView() != null && view(R.id.ivDaiToolbarMenu).getVisibility() == View.VISIBLE);
        settle();
    }

    private AppCompatActivity hostActivity() {
        ActivityController<AppCompatActivity> h = Robolectric.buildActivity(AppCompatActivity.class).setup();
        hosts.add(h);
        return h.get();
    }

    private View view(int id) {
        // requireView throws if the profile has no view yet, so a lookup before open fails loudly.
        return profile.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String button() {
        return text(R.id.tvDaiFollowStatus);
    }

    /** A tap after the one-second click throttle of the previous one. */
    private void tap(View v) throws Exception {
        // 1100 ms is past the one-second throttleFirst window, so this click is not dropped as a
        // repeat; taps at clock 0 and at 1100 ms both pass.
        clock.advanceTimeBy(1100, TimeUnit.MILLISECONDS);
        v.performClick();
        settle();
    }

    private JSONObject info(String target) throws Exception {
        // Asks the server directly for the viewer's relation to target, so the asserts check
        // stored state and not only the button text.
        return call(o -> ApiClient.getInstance().fetchSubInfo(me, target, SessionStore.getDecodedPayload(), o));
    }

    private DialogFragment shown(String tag) {
        // Null when no fragment with that tag is attached to the host's fragment manager; tests
        // use this to assert that a dialog closed.
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void profileShowsTheMemberAndItsPostsOpenTheWall() throws Exception {
        // Member 10001 is expected with this name, intro and counts and no follow yet, so the
        // button offers plusFollow.
        open("10001");
        assertEquals("小雨", text(R.id.tvDaiName));
        assertEquals("喜歡旅行", text(R.id.tvDaiIntroduction));
        assertEquals("2", text(R.id.tvDaiFollowersNumber));
        assertEquals("1", text(R.id.tvDaiFollowingNumber));
        assertEquals(host.getString(R.string.plusFollow), button());

        RecyclerView covers = (RecyclerView) view(R.id.rvDaiDynamicCover);
        assertEquals(2, covers.getAdapter().getItemCount());
        // Tapping the cover at position 1 opens the wall at that position; fromWherePage "0" is
        // what the profile passes.
        tap(covers.findViewHolderForAdapterPosition(1).itemView);
        DialogFragment wall = shown("HLDynamicWallDialogFragment");
        assertNotNull("wall not opened", wall);
        assertEquals("0", wall.requireArguments().getString("fromWherePage"));
        assertEquals(1, wall.requireArguments().getInt("position"));
        assertEquals("10001", wall.requireArguments().getString("m_s_id"));
    }

    @Test
    public void followThenChatOpensTheChatRoom() throws Exception {
        // The first button tap follows; once following, the same button reads toChatWith, and
        // follow_status "1" confirms it on the server.
        open("10002");
        tap(view(R.id.tvDaiFollowStatus));
        await(() -> host.getString(R.string.toChatWith).equals(button()));
        assertEquals("1", info("10002").getString("follow_status"));

        tap(view(R.id.tvDaiFollowStatus));
        // The second tap starts the chat room with the member's id, nickname and both blacklist
        // flags at "0", and the profile is dismissed.
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(HLChatRoomActivityV2.class.getName(), chat.getComponent().getClassName());
        assertEquals("10002", chat.getStringExtra("m_r_id"));
        assertEquals("阿哲", chat.getStringExtra("nickName"));
        assertEquals("0", chat.getStringExtra("my_inothblacklist"));
        assertEquals("0", chat.getStringExtra("oth_inmyblacklist"));
        assertNotNull(chat.getStringExtra("msgCoin"));
        assertNotNull(chat.getStringExtra("faceURL"));
        assertNull("profile still shown", shown("HLAboutItDialogFragmentV2"));
    }

    @Test
    public void menuFollowsUnfollowsAndBlocksThenTheButtonUnblocks() throws Exception {
        // The toolbar menu is reopened before each action, since its tvDclFollow label flips
        // between follow and cancelFollow.
        open("10003");
        tap(view(R.id.ivDaiToolbarMenu));
        DialogFragment menu = shown("hlControlListDialogFragment");
        TextView follow = menu.requireDialog().findViewById(R.id.tvDclFollow);
        assertEquals(host.getString(R.string.follow), follow.getText().toString());
        tap(follow);
        await(() -> host.getString(R.string.toChatWith).equals(button()));
        assertEquals("1", info("10003").getString("follow_status"));

        tap(view(R.id.ivDaiToolbarMenu));
        menu = shown("hlControlListDialogFragment");
        follow = menu.requireDialog().findViewById(R.id.tvDclFollow);
        assertEquals(host.getString(R.string.cancelFollow), follow.getText().toString());
        tap(follow);
        await(() -> host.getString(R.string.plusFollow).equals(button()));

        tap(view(R.id.ivDaiToolbarMenu));
        menu = shown("hlControlListDialogFragment");
        tap(menu.requireDialog().findViewById(R.id.tvDclBlockade));
        // Blocking takes a confirm in a second dialog tagged hlMessageDeleteDialogFragment.
        tap(shown("hlMessageDeleteDialogFragment").requireDialog().findViewById(R.id.tvVbiBlockadeConfirm));
        await(() -> host.getString(R.string.unblock).equals(button()));
        // With blacklist_check "1" on the server, the profile shows alreadyInBlacklist and hides
        // the post covers.
        assertEquals("1", info("10003").getString("blacklist_check"));
        assertEquals(host.getString(R.string.alreadyInBlacklist), text(R.id.tvDaiStatusMessage));
        assertEquals(View.GONE, view(R.id.rvDaiDynamicCover).getVisibility());

        // While blocked, the main button reads unblock; tapping it clears blacklist_check and puts
        // the button back to plusFollow.
        tap(view(R.id.tvDaiFollowStatus));
        await(() -> host.getString(R.string.plusFollow).equals(button()));
        assertEquals("0", info("10003").getString("blacklist_check"));
    }

    @Test
    public void buttonHidesWhenTheyBlockedMeAndOffersChatToVip() throws Exception {
        // A second member signs in and calls reportComment against me with "ba", which this test
        // counts as that member blocking me; then the viewer signs in again.
        String blocker = session.login("911200002", "封鎖者");
        call(o -> ApiClient.getInstance().reportComment(blocker, me, SessionStore.getDecodedPayload(), "ba", o));
        session.login("911200001", "訪客");

        open(blocker);
        // When they block me the follow button is gone and the status line reads noNewDynamic.
        assertEquals(View.GONE, view(R.id.tvDaiFollowStatus).getVisibility());
        assertEquals(host.getString(R.string.noNewDynamic), text(R.id.tvDaiStatusMessage));
        profile.dismiss();

        // With VIP level "1" the button offers chat even though follow_status is still "0".
        SessionStore.setVipLevel("1");
        open("10003");
        assertEquals("0", info("10003").getString("follow_status"));
        assertEquals(host.getString(R.string.toChatWith), button());
    }

    @Test
    public void idCopiesTheIntroCardSwitchesTheAvatarEnlargesAndBackCloses() throws Exception {
        // The member is given a four-line introduction through updateMemberProfile before the
        // viewer signs in again.
        String other = session.login("911200003", "長簡介");
        call(o -> ApiClient.getInstance().updateMemberProfile(other, "2", "", "第一行\n第二行\n第三行\n第四行", "", "",
                "", SessionStore.getDecodedPayload(), o));
        session.login("911200001", "訪客");
        open(other);

        // Tapping the shown id copies "sm" followed by the member id to the clipboard.
        tap(view(R.id.tvDaiFakeId));
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sm" + other, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the intro shows the detail view and makes the short intro INVISIBLE, keeping its
        // space; tapping the detail hides it with GONE.
        tap(view(R.id.tvDaiIntroduction));
        assertEquals(View.VISIBLE, view(R.id.tvDaiDetailIntroduction).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tvDaiIntroduction).getVisibility());
        tap(view(R.id.tvDaiDetailIntroduction));
        assertEquals(View.GONE, view(R.id.tvDaiDetailIntroduction).getVisibility());

        // The avatar opens a full picture dialog with a pic_url argument; its close button removes
        // it again.
        tap(view(R.id.ivDaiHeadPicture));
        DialogFragment picture = shown("hlFullPictureDialogFragment");
        assertNotNull(picture);
        assertTrue(picture.requireArguments().containsKey("pic_url"));
        tap(picture.requireView().findViewById(R.id.ivDfpClose));
        assertNull(shown("hlFullPictureDialogFragment"));

        // The toolbar back button dismisses the profile, so it is no longer added.
        tap(view(R.id.ivDaiToolbarBack));
        assertFalse(profile.isAdded());
    }

    @Test
    public void failedRepliesShowOneErrorScreenWithTheServerText() throws Exception {
        // both the profile and its posts fail for a member that does not exist
        open("99999");
        // Exactly one ApiErrorDialogFragment is attached even though both requests fail, so a
        // second failure adds no second error screen.
        assertEquals(1, host.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ApiErrorDialogFragment).count());
        ApiErrorDialogFragment error = (ApiErrorDialogFragment) shown("hlApiErrorDialogFragment");
        assertTrue(error.isShowing());
        // Error number 2001 and its text come from the server's reply and are shown as sent.
        assertEquals("2001", ((TextView) error.requireDialog().findViewById(R.id.tvVei_ErrorNumber)).getText()
                .toString());
        assertEquals("查無此會員", ((TextView) error.requireDialog().findViewById(R.id.tvVei_ErrorText)).getText()
                .toString());
        // The close icon hides the error screen.
        tap(error.requireDialog().findViewById(R.id.ivVei_ErrorClose));
        assertFalse(error.isShowing());
    }
}
