/*
 * Drives the main activity under Robolectric against a new stub server for each test, after
 * logging in a seeded phone number through the MainScreen helpers. Each test writes session values
 * such as link type, other id or coin amount before opening the screen or selecting a tab, then
 * checks the page it lands on, the dialog fragments it opens, the chat socket and the tab dots.
 * Time moves forward through MainScreen.settle, which idles the main looper in 50 ms steps and
 * also sleeps real time so replies from background threads can land. Polling loops with a fixed
 * round count bound every wait for an asynchronous effect.
 */
package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLNoScrollViewPager;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.TestLogin;
import com.cysavo.smeeth.ui.activity.HLLensUploadActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the login opens it: tabs, start page, start-up dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * A new stub server is started before each test and stopped after it.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Besides starting the server, this points ApiConfig's URL property at it and clears the
        // room label and VIP level in the session store.
        server = MainScreen.startServer();
        // Tier and error-dialog state live in static stores, so they are reset here to keep a
        // value left by an earlier test in the same process from changing this one.
        SessionStore.setTier("0");
        ErrorDialogState.reset();
    }

    @After
    public void stopServer() {
        // The chat socket's listeners are detached and the socket closed before the server stops,
        // and the URL property is cleared last.
        MainScreen.stopServer(server);
    }

    @Test
    public void fiveTabsOpenOnExploreAndTheCameraTabOffersTheUploadScreens() throws Exception {
        // member 10001, VIP level "1"
        MainScreen.login(server, "912000001");
        // A null intent builds the screen with no extras; openMain settles 1500 ms because the
        // tabs are built 300 ms after onCreate.
        HLMainActivity main = MainScreen.openMain(null);

        TabLayout tabs = main.findViewById(R.id.main_tab);
        HLNoScrollViewPager pager = main.findViewById(R.id.main_viewpager);
        assertEquals(5, tabs.getTabCount());
        // Index 3 of the five pages is the start page.
        assertEquals(3, pager.getCurrentItem());
        // choosing a tab refreshes its page: the posts home shows the balance as it is now
        SessionStore.setCoinAmount("777");
        tabs.getTabAt(0).select();
        MainScreen.settle(300);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("777", ((TextView) main.findViewById(R.id.tvFdiRhinestoneNumber)).getText().toString());

        tabs.getTabAt(2).select();
        MainScreen.settle(300);
        // Selecting the camera tab leaves the pager on page 0 and shows a popup window instead of
        // switching pages.
        assertEquals(0, pager.getCurrentItem());
        // inWindows searches the window manager's views from newest to oldest, and tap first idles
        // 1100 ms so the click lands after the previous one's throttle window.
        MainScreen.tap(MainScreen.inWindows(R.id.tvVsu_Lens));
        Intent lens = shadowOf(main).getNextStartedActivity();
        assertEquals(HLLensUploadActivity.class.getName(), lens.getComponent().getClassName());
        // The upload screen is started with fromWhere "2".
        assertEquals("2", lens.getStringExtra("fromWhere"));
    }

    @Test
    public void storedLinkTypeOneStartsOnTheAboutMeTab() throws Exception {
        MainScreen.login(server, "912000002");
        // The link type is read when the screen is created, so it must be stored before openMain;
        // "1" lands on index 4, the about-me page.
        SessionStore.setLinkType("1");
        HLMainActivity main = MainScreen.openMain(null);
        assertEquals(4, ((HLNoScrollViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void linkTypeSixOpensTheLinkedPostOnTheWall() throws Exception {
        MainScreen.login(server, "912000003");
        // Takes the entry at index 2 of the fetched list, so the check cannot pass merely by
        // showing the list's first post.
        String dyId = TestLogin.call(o -> ApiClient.getInstance().fetchDynamicPage(SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), "3", "0", "12", o)).getJSONArray("list").getJSONObject(2).getString("dy_id");
        SessionStore.setLinkType("6");
        Bundle extras = new Bundle();
        extras.putString("dy_id", dyId);
        HLMainActivity main = MainScreen.openMain(new Intent().putExtras(extras));

        // find also searches every added fragment's child manager, so the wall is found even when
        // it is nested.
        DialogFragment wall = (DialogFragment) MainScreen.find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment");
        assertEquals("7", wall.getArguments().getString("fromWherePage"));
        java.util.List<?> posts = (java.util.List<?>) wall.getArguments().getSerializable("dynamic_wall_array_list");
        assertEquals(1, posts.size());
        // The single post handed to the wall carries the linked id in its getGender value.
        assertEquals(dyId, ((api.model.UserProfile) posts.get(0)).getGender());
    }

    @Test
    public void linkTypeTwoOpensTheLinkedProfileAndSevenOpensTheCountedPostsOnly() throws Exception {
        MainScreen.login(server, "912000007");
        SessionStore.setLinkType("2");
        // Link type 2 reads the other member's id from the session, and the profile dialog gets it
        // as m_s_id.
        SessionStore.setOtherId("10002");
        HLMainActivity profile = MainScreen.openMain(null);
        assertEquals("10002", MainScreen.find(profile.getSupportFragmentManager(), "HLAboutItDialogFragmentV2")
                .getArguments().getString("m_s_id"));

        org.json.JSONArray hot = TestLogin.call(o -> ApiClient.getInstance().fetchDynamicPage(SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), "3", "0", "12", o)).getJSONArray("list");
        String first = hot.getJSONObject(0).getString("dy_id");
        String second = hot.getJSONObject(1).getString("dy_id");
        SessionStore.setLinkType("7");
        Bundle extras = new Bundle();
        // Three ids are joined with commas but count is "2", so from "a,b,c" the wall is expected
        // to get only [a, b], in that order.
        extras.putString("dy_id", first + "," + second + "," + hot.getJSONObject(2).getString("dy_id"));
        extras.putString("count", "2");
        HLMainActivity main = MainScreen.openMain(new Intent().putExtras(extras));
        DialogFragment wall = (DialogFragment) MainScreen.find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment");
        java.util.List<?> posts = (java.util.List<?>) wall.getArguments().getSerializable("dynamic_wall_array_list");
        assertEquals(2, posts.size());
        assertEquals(first, ((api.model.UserProfile) posts.get(0)).getGender());
        assertEquals(second, ((api.model.UserProfile) posts.get(1)).getGender());
    }

    @Test
    public void fullScreenAdFollowsTheAdvertisedMemberAndATapOnOnesOwnAdJumpsToAboutMe() throws Exception {
        // the seed's full-screen ad is member 10001's (type 2 with a follow button, template 8, function 1)
        String mid = MainScreen.login(server, "912000008");
        // Built directly rather than through openMain, because shownAd drives the looper itself
        // until the ad's countdown is running.
        FullScreenAdDialog ad = shownAd(Robolectric.buildActivity(HLMainActivity.class).setup().get());
        View follow = ad.getDialog().findViewById(R.id.btn_fullad_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        // Up to 50 rounds of 50 ms settle give the follow request time to return before the button
        // hides.
        for (int i = 0; i < 50 && follow.getVisibility() != View.GONE; i++) {
            MainScreen.settle(50);
        }
        assertEquals(View.GONE, follow.getVisibility());
        // The server now reports follow_status "1" from this member to 10001, so the click really
        // sent the follow.
        assertEquals("1", TestLogin.call(o -> ApiClient.getInstance().getMemberInfo(mid, "10001",
                SessionStore.getDecodedPayload(), o)).getString("follow_status"));

        // Logging in as member 10001 makes the seeded ad this member's own ad.
        MainScreen.login(server, "912000001");
        HLMainActivity own = Robolectric.buildActivity(HLMainActivity.class).setup().get();
        FullScreenAdDialog ownAd = shownAd(own);
        MainScreen.settle(300);
        android.app.Dialog shown = ownAd.getDialog();
        // A tap on the own ad's background closes the dialog and switches to page 4 rather than
        // opening a profile.
        shown.findViewById(R.id.iv_fullad_bg).performClick();
        MainScreen.settle(100);
        assertFalse(shown.isShowing());
        assertEquals(4, ((HLNoScrollViewPager) own.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void tappingTheFullScreenAdOpensTheAdvertisedMembersProfile() throws Exception {
        MainScreen.login(server, "912000002");
        HLMainActivity main = Robolectric.buildActivity(HLMainActivity.class).setup().get();
        FullScreenAdDialog ad = shownAd(main);
        MainScreen.settle(300);
        ad.getDialog().findViewById(R.id.iv_fullad_bg).performClick();
        MainScreen.settle(300);
        // For another member, the same tap opens the profile dialog of the advertised member
        // 10001.
        Fragment profile = MainScreen.find(main.getSupportFragmentManager(), "HLAboutItDialogFragmentV2");
        assertEquals("10001", profile.getArguments().getString("m_s_id"));
    }

    /** The full-screen ad once its countdown runs. */
    private static FullScreenAdDialog shownAd(HLMainActivity main) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
                if (f instanceof FullScreenAdDialog && ((FullScreenAdDialog) f).getDialog().isShowing()) {
                    TextView countdown = ((FullScreenAdDialog) f).getDialog().findViewById(R.id.tv_fullad_countdown);
                    if (countdown.getText().length() > 0) return (FullScreenAdDialog) f;
                }
            }
        }
        throw new AssertionError("no ad countdown");
    }

    @Test
    public void startUpChainRunsAdThenCheckInThenShare() throws Exception {
        MainScreen.login(server, "912000004");
        HLMainActivity main = Robolectric.buildActivity(HLMainActivity.class).setup().get();
        shownAd(main);
        // While the ad is still counting down, no check-in dialog exists yet, which proves the
        // chain's order.
        assertNull(MainScreen.find(main.getSupportFragmentManager(), "hlDailyCheckInDialogFragment"));

        // the countdown of full_ad_time 3 s ends, the check-in follows
        MainScreen.settle(4500);
        DialogFragment checkIn = (DialogFragment) MainScreen.find(main.getSupportFragmentManager(), "hlDailyCheckInDialogFragment");
        assertNotNull(checkIn);
        // The check-in shows title text "1" and a reward of "10".
        assertEquals("1", ((TextView) checkIn.getDialog().findViewById(R.id.tvDdc_TitleCheckText)).getText().toString());
        assertEquals("10", ((TextView) checkIn.getDialog().findViewById(R.id.tvDdc_Rhinestone)).getText().toString());
        // 領取: timers and animations take today's frame away and fade the days out, then the reward
        // shows and its animations loop for ever; frames follow the test clock (paused
        // choreographer), as an unpaused one runs each frame at once and never lets the looper idle
        ShadowChoreographer.setPaused(true);
        android.app.Dialog d = checkIn.getDialog();
        d.findViewById(R.id.tvDdc_Receive).performClick();
        // The receive button is disabled at once on click, before any of the animations run.
        assertFalse(d.findViewById(R.id.tvDdc_Receive).isEnabled());
        View reward = d.findViewById(R.id.clDdc_ReceiveRhinestoneGroup);
        // Polls up to 50 rounds of 100 ms until the reward group appears after the day frames fade
        // out.
        for (int i = 0; i < 50 && reward.getVisibility() != View.VISIBLE; i++) {
            MainScreen.settle(100);
        }
        assertEquals(View.VISIBLE, reward.getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.clDdc_CheckInGroup).getVisibility());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.ivDdc_Day1IconFrame).getVisibility());
        assertEquals("10", ((TextView) d.findViewById(R.id.tvDdc_ReceiveRhinestone)).getText().toString());
        // the pulse keeps restarting itself: seen running after 1.2 s (between two of its halves
        // the view briefly holds the next, not yet started, half)
        MainScreen.settle(1200);
        boolean pulsing = false;
        for (int i = 0; i < 40 && !pulsing; i++) {
            Animation pulse = d.findViewById(R.id.ivDdc_SmeethRhinestone).getAnimation();
            // The pulse counts only when an animation is set, has started and has not ended, since
            // between halves the view holds a not yet started one.
            pulsing = pulse != null && pulse.hasStarted() && !pulse.hasEnded();
            if (!pulsing) MainScreen.settle(50);
        }
        assertTrue(pulsing);
        // Confirming the check-in leads to the share dialog, which is looked up in the framework
        // fragment manager.
        d.findViewById(R.id.tvDdc_Confirm).performClick();
        MainScreen.settle(300);

        android.app.Fragment share = main.getFragmentManager().findFragmentByTag("hlShareGetDiamondDialogFragment");
        assertNotNull(share);
        ((android.app.DialogFragment) share).getDialog().findViewById(R.id.iv_go_to_share).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HLShareCodeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void resumeLogsTheChatSocketInAndADroppedSocketReconnectsAndAPushedRoomListShowsTheChatDot() throws Exception {
        // The other member logs in first only so its id and token can be kept for sending a
        // message later; logging in as "me" afterwards leaves the session that the screen uses.
        String other = MainScreen.login(server, "912000002");
        String otherToken = SessionStore.getDecodedPayload();
        String me = MainScreen.login(server, "912000001");
        HLMainActivity main = MainScreen.openMain(null);
        // Waits until the socket is open and the screen has cleared its connection listener, the
        // sign that the socket login finished.
        awaitSocketLogin();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("hlApiErrorDialogFragment"));

        // the room list listener hears the drop and the screen connects and logs in again
        java.lang.reflect.Field socket = ChatSocketClient.class.getDeclaredField("socket");
        socket.setAccessible(true);
        Object dropped = socket.get(ChatSocketClient.getInstance());
        ChatSocketClient.getInstance().closeSocket();
        // Polls until the field holds a different object, for at most 50 rounds of 50 ms.
        for (int i = 0; i < 50 && socket.get(ChatSocketClient.getInstance()) == dropped; i++) {
            MainScreen.settle(50);
        }
        awaitSocketLogin();
        assertTrue(socket.get(ChatSocketClient.getInstance()) != dropped);

        View chatDot = ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(1).getCustomView().findViewById(R.id.ivIconPoint);
        // The dot is hidden first, so seeing it visible later can only come from the pushed room
        // list.
        chatDot.setVisibility(View.GONE);
        // A message from the other member to this one makes the server push a room list to the
        // logged-in socket.
        TestLogin.call(o -> ApiClient.getInstance().sendMessage(other, me, otherToken, "在嗎？", o));
        for (int i = 0; i < 50 && chatDot.getVisibility() != View.VISIBLE; i++) {
            MainScreen.settle(50);
        }
        assertEquals(View.VISIBLE, chatDot.getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("hlApiErrorDialogFragment"));
    }

    @Test
    public void aChatServerThatCannotBeFoundShowsTheConnectionError() throws Exception {
        MainScreen.login(server, "912000001");
        // the chat server's address lookup answers nothing
        ApiConfig.getInstance().setAlternateBaseUrl(server.getBaseUrl() + "/none");
        HLMainActivity main = MainScreen.openMain(null);
        DialogFragment error = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("hlApiErrorDialogFragment");
        assertNotNull(error);
        // The error dialog gets number "11" and the socket stays closed.
        assertEquals("11", error.getArguments().getString("api_error_number"));
        assertFalse(ChatSocketClient.getInstance().isSocketOpen());
    }

    @Test
    public void aboutMeDotShowsUnreadMailAndOpeningTheMailClearsIt() throws Exception {
        // member 10003 has read the office mail and has a follower's notice unread: m_mail_read "1"
        String fan = MainScreen.login(server, "912000002");
        // The fan follows member 10003, which gives 10003 an unread follower notice.
        TestLogin.call(o -> ApiClient.getInstance().trackMember(fan, SessionStore.getDecodedPayload(), "fa", "10003", o));
        String me = MainScreen.login(server, "912000003");
        TestLogin.call(o -> ApiClient.getInstance().fetchPageAction(me, SessionStore.getDecodedPayload(), "0", "10", "1", o));
        HLMainActivity main = MainScreen.openMain(null);
        // Page index 4 is the about-me tab; its dot is polled until the unread mail check returns.
        View aboutMeDot = ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(4).getCustomView().findViewById(R.id.ivIconPoint);
        for (int i = 0; i < 50 && aboutMeDot.getVisibility() != View.VISIBLE; i++) {
            MainScreen.settle(50);
        }
        assertEquals(View.VISIBLE, aboutMeDot.getVisibility());

        main.findViewById(R.id.iv_aboutme_mail).performClick();
        // Opening the mail hides the dot at once, without any settle.
        assertEquals(View.GONE, aboutMeDot.getVisibility());
    }

    @Test
    public void resumeClearsTheUnreadCountAndBackClosesAnOverlayBeforeAskingToExit() throws Exception {
        MainScreen.login(server, "912000005");
        // An unread count of "4" is stored before the screen opens, so reading "0" afterwards
        // shows that resume cleared it.
        LocalStorage.getInstance(main()).putString("UNREAD_NUMBER", "4");
        HLMainActivity main = MainScreen.openMain(null);
        assertEquals("0", LocalStorage.getInstance(main()).getString("UNREAD_NUMBER"));

        // commitNow attaches the overlay synchronously so it is present when back is pressed.
        main.getSupportFragmentManager().beginTransaction().add(new Fragment(), "fans").commitNow();
        main.onBackPressed();
        MainScreen.settle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fans"));
        // The first back only removes the overlay and shows no toast.
        assertNull(ShadowToast.getLatestToast());

        main.onBackPressed();
        // With no overlay left, the second back shows the exit notice in the toast's custom view.
        assertEquals("再按一次返回離開", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tvVtn_NoticeText)).getText().toString());
    }

    @Test
    public void sharePromptTickedNotAgainTodayStaysAwayTodayAndReturnsTheNextDay() throws Exception {
        android.content.SharedPreferences prefs = main().getSharedPreferences("SHARE_DIAMOND", 0);
        // Today's date as yyyyMMdd in the default time zone, matching the format of the stored
        // SHOW_DATE.
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // a choice made earlier today
        prefs.edit().putBoolean("IS_FIRSTTIME", false).putString("SHOW_DATE", today)
                .putBoolean("TODAY_SHOW_AGAIN", false).putBoolean("isTodayTime", false).commit();
        // A plain FragmentActivity hosts the dialog, which is shown through the framework fragment
        // manager.
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        ShareDiamondDialogFragment first = new ShareDiamondDialogFragment();
        first.show(host.getFragmentManager(), "hlShareGetDiamondDialogFragment");
        MainScreen.settle(200);
        // The ternary yields the fragment only when its dialog is showing, so the assertion fails,
        // naming the fragment, if the prompt appears.
        assertNull(first.getDialog() != null && first.getDialog().isShowing() ? first : null);

        // the same choice made yesterday
        prefs.edit().putString("SHOW_DATE", "20000101").commit();
        ShareDiamondDialogFragment next = new ShareDiamondDialogFragment();
        next.show(host.getFragmentManager(), "hlShareGetDiamondDialogFragment2");
        MainScreen.settle(200);
        assertEquals(android.view.View.VISIBLE, next.getDialog().findViewById(R.id.cl_everyday).getVisibility());
    }

    /** Settles until the chat socket is open and logged in (the screen then drops its connection listener). */
    private static void awaitSocketLogin() throws Exception {
        // Reads the private connectionListener by reflection and polls up to 100 rounds of 50 ms
        // until the socket is open and the listener is null.
        java.lang.reflect.Field listener = ChatSocketClient.class.getDeclaredField("connectionListener");
        listener.setAccessible(true);
        ChatSocketClient socket = ChatSocketClient.getInstance();
        for (int i = 0; i < 100 && !(socket.isSocketOpen() && listener.get(socket) == null); i++) {
            MainScreen.settle(50);
        }
        assertTrue("no chat socket login", socket.isSocketOpen() && listener.get(socket) == null);
    }

    /**
     * Returns the application context, not the activity; it serves LocalStorage and the shared
     * preferences above.
     */
    private static android.content.Context main() {
        return androidx.test.core.app.ApplicationProvider.getApplicationContext();
    }
}
