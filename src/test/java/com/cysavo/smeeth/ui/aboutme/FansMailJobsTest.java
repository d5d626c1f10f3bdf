/*
 * Drives the fans list, the follow list and the mail screen reached from the about-me tab of
 * HLMainActivity, against a stub server that is fresh for each test. Each test signs in through
 * AboutMeServer before the activity is built, then opens a page with the AboutMeJobsTest helpers.
 * Server replies arrive asynchronously, so the test waits on the main looper with until or settle
 * before checking rows, started intents, opened dialogs and server data read back through api.
 */
package com.cysavo.smeeth.ui.aboutme;

import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.click;
import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.openAboutMe;
import static com.cysavo.smeeth.ui.aboutme.AboutMeJobsTest.shown;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.api;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.settle;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.AboutMeMailFragment;
import com.cysavo.smeeth.ui.FansFragment;
import com.cysavo.smeeth.ui.FollowFragment;
import com.cysavo.smeeth.ui.HLMainActivity;
import com.cysavo.smeeth.ui.HLShareCodeActivity;
import com.cysavo.smeeth.ui.activity.HLChatRoomActivityV2;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Fans, follows and mail, opened from the about-me tab, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class FansMailJobsTest {

    /**
     * Created in start and stopped in stop, so each test has its own stub server and the config
     * URL property is set only while it runs.
     */
    private AboutMeServer server;

    @Before
    public void start() throws Exception {
        server = new AboutMeServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static HLMainActivity main() {
        // Each test calls this after login, so the session is already in place when setup takes
        // the activity through to resume.
        return Robolectric.buildActivity(HLMainActivity.class).setup().get();
    }

    /** A new member (phone given) with a nickname follows 10001. */
    private void follower(String phone) throws Exception {
        // The new member becomes the current session, and both calls below use its id and payload,
        // so the member under test must sign in after every follower.
        String mid = server.login(phone);
        // The nickname is 粉絲 plus the phone's last three digits: 911900003 gives 粉絲003, the text
        // the mail test looks for.
        api(cb -> ApiClient.getInstance().updateProfile(mid, "1", "粉絲" + phone.substring(6), "", "", "", "",
                SessionStore.getDecodedPayload(), cb));
        // The "fa" flag toward 10001 is the follow that later shows up as a notice in that
        // member's mail.
        api(cb -> ApiClient.getInstance().updateBlockFlag(mid, SessionStore.getDecodedPayload(), "fa", "10001", cb));
    }

    private static RecyclerView rows(View page, int id) throws InterruptedException {
        RecyclerView list = page.findViewById(id);
        // getChildCount counts rows laid out on screen, not adapter items, so the wait ends once
        // one row is bound, and an empty list times out.
        until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private listener and calls onRefresh directly, the call a
        // finished pull makes; the page must have set its listener, or the value is null and the
        // call throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void fansListFollowsBackAndOpensAProfile() throws Exception {
        String mid = server.login("912000001"); // fans 10002 (followed back) and 10003 (not)
        HLMainActivity main = main();
        click(openAboutMe(main).findViewById(R.id.ll_fans_btn));
        FansFragment fans = shown(main, FansFragment.class);
        RecyclerView list = rows(fans.getView(), R.id.mRecyclerView);
        // Row 0 is 10002, already followed back, so its button is disabled; row 1 is 10003, who
        // can still be followed.
        assertEquals(2, list.getAdapter().getItemCount());
        Button back = list.getChildAt(0).findViewById(R.id.btn_fans_follow);
        Button follow = list.getChildAt(1).findViewById(R.id.btn_fans_follow);
        assertFalse(back.isEnabled());
        assertTrue(follow.isEnabled());

        click(follow);
        // Once the follow reply lands the button disables, and the server's count goes from 1
        // (10002) to 2.
        until(() -> !follow.isEnabled());
        assertEquals("2", api(cb -> ApiClient.getInstance().getMemberInfo(mid, mid, SessionStore.getDecodedPayload(), cb))
                .getString("follow_st_count"));
        // Forces row 1 to bind again, so the check reads the state the adapter keeps and not just
        // the button the click changed.
        list.getAdapter().notifyItemChanged(1); // rebinding keeps the followed state
        settle();
        assertFalse(((Button) list.getChildAt(1).findViewById(R.id.btn_fans_follow)).isEnabled());

        click(list.getChildAt(0).findViewById(R.id.cl_fans_itme));
        assertEquals("10002", shown(main, AboutItDialogFragment.class).getArguments().getString("m_s_id"));
    }

    @Test
    public void noFansOffersTheInvitation() throws Exception {
        server.login("911900001");
        HLMainActivity main = main();
        click(openAboutMe(main).findViewById(R.id.ll_fans_btn));
        View page = shown(main, FansFragment.class).getView();
        // With no fans an empty view replaces the list, and its invite button starts
        // HLShareCodeActivity.
        until(() -> page.findViewById(R.id.ll_fans_nodata).getVisibility() == View.VISIBLE);
        click(page.findViewById(R.id.btn_fans_invite));
        assertEquals(HLShareCodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followListOpensAProfileAndAChat() throws Exception {
        server.login("912000001"); // follows 10002
        HLMainActivity main = main();
        click(openAboutMe(main).findViewById(R.id.ll_follow_btn));
        RecyclerView list = rows(shown(main, FollowFragment.class).getView(), R.id.mRecyclerView);
        assertEquals("阿哲", ((TextView) list.getChildAt(0).findViewById(R.id.tv_fans_name)).getText().toString());

        // The chat button starts HLChatRoomActivityV2 with the followed member's id as m_r_id and
        // msgCoin "0".
        click(list.getChildAt(0).findViewById(R.id.btn_fans_chat));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(HLChatRoomActivityV2.class.getName(), chat.getComponent().getClassName());
        assertEquals("10002", chat.getStringExtra("m_r_id"));
        assertEquals("0", chat.getStringExtra("msgCoin"));

        click(list.getChildAt(0).findViewById(R.id.cl_follow_item));
        assertEquals("10002", shown(main, AboutItDialogFragment.class).getArguments().getString("m_s_id"));
    }

    @Test
    public void mailNoticesFollowTheSenderAndOpenTheProfile() throws Exception {
        // The follower is created first, so its notice exists before 912000001 signs in and
        // becomes the session again.
        follower("911900003");
        String mid = server.login("912000001");
        HLMainActivity main = main();
        click(openAboutMe(main).findViewById(R.id.iv_aboutme_mail));
        View mail = shown(main, AboutMeMailFragment.class).getView();
        RecyclerView notices = rows(mail, R.id.rvVms_MailSystem);
        assertTrue(((TextView) notices.getChildAt(0).findViewById(R.id.tvRms_SystemContent)).getText().toString()
                .contains("粉絲003"));
        Button follow = notices.getChildAt(0).findViewById(R.id.btRms_SystemFollow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        click(follow);
        // The row is looked up on every check, so the wait still holds if the row view is rebound
        // when the reply lands.
        until(() -> !((Button) notices.getChildAt(0).findViewById(R.id.btRms_SystemFollow)).isEnabled());
        assertEquals("2", api(cb -> ApiClient.getInstance().getMemberInfo(mid, mid, SessionStore.getDecodedPayload(), cb))
                .getString("follow_st_count"));

        click(notices.getChildAt(0).findViewById(R.id.clRms_SystemItem));
        shown(main, AboutItDialogFragment.class);
    }

    @Test
    public void officeMailShowsWithItsRedDotUntilTheTabsMove() throws Exception {
        server.login("912000001"); // the office mail is unread: m_mail_read "2"
        HLMainActivity main = main();
        View about = openAboutMe(main);
        until(() -> "2".equals(SessionStore.getTier()));
        click(about.findViewById(R.id.iv_aboutme_mail));
        View mail = shown(main, AboutMeMailFragment.class).getView();
        View dot = mail.findViewById(R.id.ivFam_OfficeMailRedDot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        ViewPager pager = mail.findViewById(R.id.vpFam_AboutMeMailGroup);
        // A fake drag of -400 px moves the pager toward its second page as a swipe would; settle
        // lets the drag and scroll finish before the dot is checked.
        pager.beginFakeDrag();
        pager.fakeDragBy(-400);
        pager.endFakeDrag();
        settle();
        assertEquals(View.INVISIBLE, dot.getVisibility());
        pager.setCurrentItem(1);
        RecyclerView office = rows(mail, R.id.rvVmo_MailOffice);
        assertEquals("歡迎來到 Smeeth祝你玩得開心",
                ((TextView) office.getChildAt(0).findViewById(R.id.tvRmo_OfficialContent)).getText().toString());

        click(mail.findViewById(R.id.ivFam_MailBack));
        settle();
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("mail"));
    }

    @Test
    public void noticesPageByTenAndRefreshFromTheTop() throws Exception {
        // Phones 911900010 to 911900020 make eleven followers, one more than the first page of
        // ten.
        for (int i = 10; i <= 20; i++) {
            follower("9119000" + i); // eleven follow notices
        }
        server.login("912000001");
        HLMainActivity main = main();
        click(openAboutMe(main).findViewById(R.id.iv_aboutme_mail));
        View mail = shown(main, AboutMeMailFragment.class).getView();
        RecyclerView notices = rows(mail, R.id.rvVms_MailSystem);
        until(() -> notices.getAdapter().getItemCount() == 10);
        // Each large scroll plus settle lets the list ask for its next page, for at most three
        // tries, stopping once eleven are in.
        for (int i = 0; i < 3 && notices.getAdapter().getItemCount() < 11; i++) {
            notices.scrollBy(0, 100_000);
            settle();
        }
        until(() -> notices.getAdapter().getItemCount() == 11);

        // A refresh reloads from the first page, so the count drops from eleven back to ten.
        pullToRefresh(mail.findViewById(R.id.srlVms_Group));
        settle();
        until(() -> notices.getAdapter().getItemCount() == 10);
    }
}
