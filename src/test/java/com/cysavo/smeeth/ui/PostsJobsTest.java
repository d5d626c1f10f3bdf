/*
 * Exercises the first tab of the main activity under Robolectric against the stub server that
 * MainScreen starts. Each test logs in a seeded phone number, opens the main activity on tab 0,
 * and settles the looper for a fixed time. It then taps the banner, icons and feed rows and checks
 * the resulting intent, added fragment, pager page or list size. Several tests first change server
 * state with posts, follows or blacklist entries through ApiClient or DynamicUploader, before
 * opening or refreshing a feed, and the expected counts depend on that order. The hot list's row 0
 * holds a nested grid of posts and its row 1 is a loading footer.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.MainScreen.find;
import static com.cysavo.smeeth.ui.MainScreen.row;
import static com.cysavo.smeeth.ui.MainScreen.settle;
import static com.cysavo.smeeth.ui.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.TestLogin;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLNoScrollViewPager;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dynamic.DynamicHotFragment;
import com.cysavo.smeeth.ui.dynamic.DynamicListFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Tab 0, the posts home: banner, coins, search, and the hot and follow feeds. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {

    /**
     * Started and stopped through MainScreen, which also sets up the server wiring.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = MainScreen.startServer();
    }

    @After
    public void stopServer() {
        MainScreen.stopServer(server);
    }

    private HLMainActivity postsHome(String phone) throws Exception {
        // Logs in first, so the session exists when the main activity opens.
        MainScreen.login(server, phone);
        return postsHome();
    }

    private static HLMainActivity postsHome() throws Exception {
        // After openMain, tab 0 is selected explicitly and a one-second settle lets the feed
        // requests return.
        HLMainActivity main = MainScreen.openMain(null);
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(0).select();
        settle(1000);
        return main;
    }

    @Test
    public void postsHomeShowsTheBalanceAndItsIconsOpenTheStoreAndTheSearch() throws Exception {
        HLMainActivity main = postsHome("912000101");

        // No further wait is needed here because postsHome has already settled.
        assertEquals("500", ((TextView) main.findViewById(R.id.tvFdiRhinestoneNumber)).getText().toString());
        tap(main.findViewById(R.id.ivFdiRhinestonePicture));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(HLPayStoreActivity.class.getName(), store.getComponent().getClassName());

        tap(main.findViewById(R.id.ivFdlSearch));
        // The search dialog is found by its tag, and the posts home passes search_type 1 to it.
        Fragment search = find(main.getSupportFragmentManager(), "dataSearchDialogFragmentV2");
        assertNotNull(search);
        assertEquals("1", search.getArguments().getString("search_type"));
    }

    @Test
    public void bannerTapsAreCountedAndSwitchToTheAboutMeTabOrOpenTheLink() throws Exception {
        HLMainActivity main = postsHome("912000102");

        ViewGroup banner = main.findViewById(R.id.bgabFdlAdvertisement);
        // banner 1 of the seed: template 12, function 1
        java.util.List<View> items = org.robolectric.util.ReflectionHelpers.getField(banner, "mViews");
        tap(items.get(0));
        settle(500);
        // The tap switches the main view pager to page 4, and the stub counts it under banner
        // number 1.
        assertEquals(4, ((HLNoScrollViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(1, server.bannerClicks("1"));

        // banner 3 of the seed: template 11, the link in the in-app web page
        tap(items.get(1));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(HLWebViewDialogActivity.class.getName(), page.getComponent().getClassName());
        // For template 11 the URL reaches the web page activity in its link extra.
        assertEquals(server.getBaseUrl() + "/page/faq", page.getStringExtra("link"));
    }

    @Test
    public void templateFourBannerOpensTheMembersProfile() throws Exception {
        HLMainActivity main = postsHome("912000105");
        // banner 6 of the seed, the fifth of the posts home: template 4, function 1, member 10002
        java.util.List<View> items = org.robolectric.util.ReflectionHelpers.getField(
                main.findViewById(R.id.bgabFdlAdvertisement), "mViews");
        // The settle lets the profile dialog commit before it is found by tag.
        tap(items.get(4));
        settle(300);
        Fragment profile = find(main.getSupportFragmentManager(), "HLAboutItDialogFragmentV2");
        assertEquals("10002", profile.getArguments().getString("m_s_id"));
    }

    @Test
    public void hotPostsFillTheGridAndATapOpensTheWall() throws Exception {
        HLMainActivity main = postsHome("912000103");

        // Row 0 of the hot list wraps the nested grid. Tapping the grid's row 1, the second post,
        // opens the wall pager at index 1.
        View body = row(main.findViewById(R.id.rvFdhDynamicHot), 0);
        RecyclerView grid = body.findViewById(R.id.rvRdhbDynamicHotBody);
        assertEquals(3, grid.getAdapter().getItemCount());
        tap(row(grid, 1));
        View wall = MainScreen.wall(main);
        assertEquals(1, ((androidx.viewpager2.widget.ViewPager2) wall).getCurrentItem());
    }

    @Test
    public void followFeedAsksToFollowFriendsThenShowsTheirPostsWithProfileLinks() throws Exception {
        HLMainActivity main = postsHome("912000104");
        tap(main.findViewById(R.id.tvFdlDynamicFollow));
        settle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFdfFollowNewFriend).getVisibility());

        tap(main.findViewById(R.id.tvFdfFollowNewFriend));
        // The follow-new-friend link switches the main pager to page 3.
        assertEquals(3, ((HLNoScrollViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());

        // The follow is made through ApiClient outside the screen, so onRefresh must be called for
        // the follow feed to show it.
        TestLogin.call(o -> ApiClient.getInstance().trackMember(SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), "fa", "10001", o));
        MainScreen.followFeed(main).onRefresh();
        settle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rvFdfDynamicFollow).getVisibility());
        View newest = row(main.findViewById(R.id.rvFdfDynamicFollow), 0);
        // The newest followed post is member 10001's and shows its lock icon; tapping its head
        // picture opens that member's profile, found by tag.
        assertEquals("小雨", ((TextView) newest.findViewById(R.id.tvRdfbNickname)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.ivRdfbLockIcon).getVisibility());
        tap(newest.findViewById(R.id.ivRdfbHeadPicture));
        assertEquals("10001", find(main.getSupportFragmentManager(), "HLAboutItDialogFragmentV2")
                .getArguments().getString("m_s_id"));
    }

    @Test
    public void hotFeedPagesOnFromTheFooterAndAtTheEndUntilAShortPage() throws Exception {
        String me = MainScreen.login(server, "912000105");
        posts(me, SessionStore.getDecodedPayload(), 22); // 25 with the seed's: pages of 12, 12 and 1
        HLMainActivity main = postsHome();
        RecyclerView list = main.findViewById(R.id.rvFdhDynamicHot);
        // The first page holds 12 posts, tapping footer row 1 loads 12 more, and scrolling to the
        // end loads the last one.
        assertEquals(12, hotCount(list));

        tap(row(list, 1));
        settle(500);
        assertEquals(24, hotCount(list));
        toTheEnd(list);
        assertEquals(25, hotCount(list));
        assertFalse(list.canScrollVertically(-1));

        // A post added after the short last page is not fetched, so the count stays at 25.
        posts(me, SessionStore.getDecodedPayload(), 1);
        toTheEnd(list);
        assertEquals(25, hotCount(list));
    }

    @Test
    public void hotFeedPullToRefreshStartsOverAndTheTopButtonScrollsBackUp() throws Exception {
        String me = MainScreen.login(server, "912000106");
        HLMainActivity main = postsHome();
        RecyclerView list = main.findViewById(R.id.rvFdhDynamicHot);
        // Only the seed's three posts show at first.
        assertEquals(3, hotCount(list));

        // Five new posts plus the three seed posts appear only after onRefresh starts over from
        // the first page.
        posts(me, SessionStore.getDecodedPayload(), 5);
        hotFeed(main).onRefresh();
        settle(1000);
        assertEquals(8, hotCount(list));

        View top = main.findViewById(R.id.ivFdhTop);
        // Scrolling 200 pixels down makes the top button visible; tapping it scrolls back to the
        // top and hides the button again.
        list.smoothScrollBy(0, 200);
        settle(500);
        assertEquals(View.VISIBLE, top.getVisibility());
        tap(top);
        settle(1000);
        assertEquals(View.GONE, top.getVisibility());
        assertFalse(list.canScrollVertically(-1));
    }

    @Test
    public void hotFeedWithNothingToShowAsksForATapThatLoadsItAgain() throws Exception {
        MainScreen.login(server, "912000107");
        // Blocking both seed posters with action ba leaves the hot feed empty, so row 1 is the
        // footer asking for a tap or a pull.
        blacklist("10001", "ba");
        blacklist("10002", "ba");
        HLMainActivity main = postsHome();
        RecyclerView list = main.findViewById(R.id.rvFdhDynamicHot);
        assertEquals(0, hotCount(list));
        View footer = row(list, 1);
        assertEquals(main.getString(R.string.clickOrPullDownToRefresh),
                ((TextView) footer.findViewById(R.id.tvRdfDynamicLoadingText)).getText().toString());

        // bd on member 10002 undoes that block, so the footer tap reloads the feed with one post.
        blacklist("10002", "bd");
        tap(footer);
        settle(500);
        assertEquals(1, hotCount(list));
    }

    @Test
    @Config(qualifiers = "h640dp") // a phone's height: a post row fits the list
    public void followFeedLoadsTheNextTwentyAtTheEndAndStopsAfterAShortPage() throws Exception {
        // Posts are made as the poster first, then a second phone logs in and follows, so the
        // follow feed belongs to the follower.
        String poster = MainScreen.login(server, "912000108");
        String posterToken = SessionStore.getDecodedPayload();
        posts(poster, posterToken, 21);
        MainScreen.login(server, "912000109");
        follow(poster);
        HLMainActivity main = followPage();
        RecyclerView list = main.findViewById(R.id.rvFdfDynamicFollow);
        assertEquals(20 + 1, list.getAdapter().getItemCount()); // and the footer

        // Scrolling to the footer loads the 21st post; a further post is not fetched once that
        // short page of one has arrived.
        toTheEnd(list);
        assertEquals(21 + 1, list.getAdapter().getItemCount());
        posts(poster, posterToken, 1);
        toTheEnd(list);
        assertEquals(21 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void followFeedOfMembersWithoutPostsSaysThereIsNothingNew() throws Exception {
        MainScreen.login(server, "912000110");
        // Member 10003 has no posts, so the empty-state text and clap icon show while the
        // follow-friend link and the list stay GONE.
        follow("10003");
        HLMainActivity main = followPage();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFdfNoNewDynamicChineseText).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivFdfHandClap).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvFdfFollowNewFriend).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rvFdfDynamicFollow).getVisibility());
    }

    @Test
    public void followRowsCountDownPaidPostsAndTellHowLongAgoTheyWerePosted() throws Exception {
        MainScreen.login(server, "912000111");
        follow("10001");
        HLMainActivity main = followPage();
        RecyclerView list = main.findViewById(R.id.rvFdfDynamicFollow);
        View paid = row(list, 0); // the seed's 私房照: 150 coins, 2 hours ago, 720 hours to live
        assertEquals(View.VISIBLE, paid.findViewById(R.id.tvRdfbCountdownGroup).getVisibility());
        // 720 hours to live minus the 2 hours since posting gives 717, formatted with
        // countDownHour; the upload time uses timeAgoHours with 2.
        assertEquals(main.getString(R.string.countDownHour, "717"),
                ((TextView) paid.findViewById(R.id.tvRdfbCountdownText)).getText().toString());
        assertEquals(main.getString(R.string.timeAgoHours, 2),
                ((TextView) paid.findViewById(R.id.tvRdfbUploadTime)).getText().toString());
        View free = row(list, 1);
        assertEquals(View.GONE, free.findViewById(R.id.tvRdfbCountdownGroup).getVisibility());
    }

    /** The posts home on its follow page. */
    private static HLMainActivity followPage() throws Exception {
        HLMainActivity main = postsHome();
        // Tapping the follow label switches the home to its follow page, and the settle lets its
        // first fetch land.
        tap(main.findViewById(R.id.tvFdlDynamicFollow));
        settle(1000);
        return main;
    }

    private static void blacklist(String id, String action) throws Exception {
        // The action is passed straight to reportRoom: the tests above use ba to hide a member's
        // posts and bd to undo it.
        TestLogin.call(r -> ApiClient.getInstance().reportRoom(SessionStore.getMemberId(), id,
                SessionStore.getDecodedPayload(), action, r));
    }

    private static void follow(String id) throws Exception {
        // trackMember with fa is how these tests follow a member.
        TestLogin.call(r -> ApiClient.getInstance().trackMember(SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), "fa", id, r));
    }

    /** Free picture posts by a member. */
    private static void posts(String mid, String token, int count) throws Exception {
        // One four-byte temp file is given as both path arguments for every upload, and each
        // caption is the fixed prefix plus the index.
        File pic = File.createTempFile("pic", ".jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3, 4});
        for (int i = 0; i < count; i++) {
            new DynamicUploader().upload(pic.getPath(), pic.getPath(), token, mid, "貼文" + i, "2", "0", "ALL");
        }
    }

    /** Scrolls a list to its last row as a fling does, and lets the next page land. */
    private static void toTheEnd(RecyclerView list) throws Exception {
        // Targets the last adapter position, the footer, then settles for 1.5 seconds so the
        // scroll ends and any next-page request returns.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(1500);
    }

    /** How many posts the hot grid holds (read off the list as laid out on the screen). */
    private static int hotCount(RecyclerView list) {
        // Requires the hot list's row 0 to be bound; the nested grid's adapter count is the number
        // of posts loaded.
        View body = list.findViewHolderForAdapterPosition(0).itemView;
        return ((RecyclerView) body.findViewById(R.id.rvRdhbDynamicHotBody)).getAdapter().getItemCount();
    }

    private static DynamicHotFragment hotFeed(HLMainActivity main) {
        // Searches the activity's fragments for the list fragment and then its children for the
        // hot feed, whose onRefresh the refresh test calls directly.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicListFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof DynamicHotFragment) {
                        return (DynamicHotFragment) c;
                    }
                }
            }
        }
        throw new AssertionError("no hot feed");
    }
}
