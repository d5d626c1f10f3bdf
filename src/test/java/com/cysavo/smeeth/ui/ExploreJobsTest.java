/*
 * Robolectric tests of the main screen's explore tab, run against the session that ExploreSession
 * serves. Each test signs in through ExploreSession before it runs. It then opens HLMainActivity
 * through a controller and waits until the tag list holds two tags. After that it clicks views and
 * checks both the screen and the follow status that ApiClient reports. After each test the
 * controller, if one is still held, is closed and the session is stopped.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.ExploreSession.await;
import static com.cysavo.smeeth.TestLogin.call;
import static com.cysavo.smeeth.ui.ExploreSession.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLNoScrollViewPager;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.DataSearchDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Tab 3 of the main screen (ui/DynamicListFragment): tag rankings, follow, avatars, search, links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExploreJobsTest {

    /**
     * Built fresh before every test, so no test sees another's session.
     */
    private ExploreSession session;
    /**
     * The signed-in user's id from the login, used as the follower in follow-status queries.
     */
    private String me;
    private HLMainActivity main;
    /**
     * A test that destroys the activity itself sets this to null, so stop() does not close it
     * again.
     */
    private ActivityController<HLMainActivity> controller;

    @Before
    public void signIn() throws Exception {
        session = new ExploreSession();
        me = session.login("911100001", "探索者");
    }

    @After
    public void stop() {
        // The controller is null when openMain never ran or when a test already tore the activity
        // down.
        if (controller != null) controller.close();
        session.stop();
    }

    /** The main screen as the login opens it; it starts on tab 3, which loads its rankings. */
    private void openMain() throws Exception {
        // setup() drives the activity through create, start and resume, so the explore tab starts
        // loading its rankings here.
        controller = Robolectric.buildActivity(HLMainActivity.class).setup();
        main = controller.get();
        // The view and its adapter may not exist yet while the tab is loading, so both are
        // null-checked on each poll. The wait ends only once exactly two tags are bound.
        await(() -> {
            RecyclerView tags = main.findViewById(R.id.rl_search);
            return tags != null && tags.getAdapter() != null && tags.getAdapter().getItemCount() == 2;
        });
        settle();
    }

    /**
     * Returns the first DynamicListFragment in the manager. A missing tab fails with an assertion
     * instead of a NullPointerException.
     */
    private DynamicListFragment explore() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicListFragment) return (DynamicListFragment) f;
        }
        throw new AssertionError("no explore tab");
    }

    /**
     * Reaches the member list nested in one tag's row. The tag's view holder is null until that
     * position is laid out, so this is only valid after openMain.
     */
    private RecyclerView members(int tag) {
        RecyclerView tags = main.findViewById(R.id.rl_search);
        return tags.findViewHolderForAdapterPosition(tag).itemView.findViewById(R.id.rl_search_list);
    }

    /** The row of the first tag (a ranking with follow buttons) showing this nickname. */
    private View rankingRow(String nickname) {
        // Scans only the rows currently attached to the list, so a nickname scrolled out of view
        // ends in the AssertionError.
        RecyclerView list = members(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (nickname.equals(((TextView) row.findViewById(R.id.tv_search_name)).getText().toString())) return row;
        }
        throw new AssertionError("no ranking row " + nickname);
    }

    private static int background(View view) {
        // Gives the drawable resource the background was created from, so follow-button states can
        // be compared with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private String followStatusOf(String target) throws Exception {
        // Asks the server directly rather than the screen, so a test can check that a click really
        // sent the follow.
        return call(o -> ApiClient.getInstance().fetchSubInfo(me, target, SessionStore.getDecodedPayload(), o))
                .getString("follow_status");
    }

    private AboutItDialogFragment shownProfile() {
        AboutItDialogFragment profile = (AboutItDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("HLAboutItDialogFragmentV2");
        assertNotNull("no profile shown", profile);
        return profile;
    }

    @Test
    public void rankingsShowEachTagAndTheFollowButtonFollows() throws Exception {
        openMain();
        RecyclerView tags = main.findViewById(R.id.rl_search);
        assertEquals("人氣", ((TextView) tags.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_search_tag)).getText().toString());
        assertEquals("新進", ((TextView) tags.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.tv_search_tag)).getText().toString());
        // the last tag is an avatar grid of all four members
        assertEquals(3, ((GridLayoutManager) members(1).getLayoutManager()).getSpanCount());
        // Four members in the grid: the signed-in user and the three others.
        assertEquals(4, members(1).getAdapter().getItemCount());
        assertNotNull(members(1).getChildAt(0).findViewById(R.id.iv_search_pic_last));
        // no follow button on my own row
        assertEquals(View.GONE, rankingRow("探索者").findViewById(R.id.iv_search_follow).getVisibility());

        ImageView follow = rankingRow("阿哲").findViewById(R.id.iv_search_follow);
        // The button starts in the not-followed state.
        assertEquals(R.drawable.main_follow_false, background(follow));
        follow.performClick();
        settle();
        // "1" is the status after following.
        assertEquals("1", followStatusOf("10002"));
        // The row is looked up again after the click, because the list may have rebound its rows.
        assertEquals(R.drawable.main_follow_true, background(rankingRow("阿哲").findViewById(R.id.iv_search_follow)));
    }

    @Test
    public void ownAvatarGoesToTabFourAnotherOpensTheProfileWhoseFollowComesBack() throws Exception {
        openMain();
        // Found by a depth-first search of the view tree from the content root.
        HLNoScrollViewPager pager = find(main.findViewById(android.R.id.content));
        rankingRow("探索者").findViewById(R.id.iv_search_pic).performClick();
        // Tapping one's own avatar switches the pager to item 4 instead of opening a profile.
        assertEquals(4, pager.getCurrentItem());

        rankingRow("米米").findViewById(R.id.iv_search_pic).performClick();
        settle();
        AboutItDialogFragment profile = shownProfile();
        assertEquals("10003", profile.requireArguments().getString("m_s_id"));
        TextView button = profile.requireView().findViewById(R.id.tvDaiFollowStatus);
        // The button shows the follow text only once the profile has loaded its follow status;
        // clicking earlier would act on an unloaded state.
        await(() -> main.getString(R.string.plusFollow).contentEquals(button.getText()));
        button.performClick();
        // Following from the profile must also update the ranking row behind it.
        await(() -> background(rankingRow("米米").findViewById(R.id.iv_search_follow)) == R.drawable.main_follow_true);
        assertEquals("1", followStatusOf("10003"));
    }

    /**
     * Returns the first pager found in the view and its descendants, or null if there is none.
     */
    private static HLNoScrollViewPager find(View view) {
        if (view instanceof HLNoScrollViewPager) return (HLNoScrollViewPager) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                HLNoScrollViewPager found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp-xhdpi") // short enough for the rankings to scroll
    public void topButtonScrollsBackAndSearchOpensTheMemberSearch() throws Exception {
        openMain();
        NestedScrollView scroll = main.findViewById(R.id.NSV);
        View top = main.findViewById(R.id.btn_top);
        // Scrolling down 200 makes the back-to-top button appear.
        scroll.scrollTo(0, 200);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        await(() -> {
            scroll.computeScroll(); // a frame of the smooth scroll (nothing draws here)
            return scroll.getScrollY() == 0;
        });
        // Back at the top, the button hides again.
        assertEquals(View.GONE, top.getVisibility());

        main.findViewById(R.id.btn_search).performClick();
        settle();
        DataSearchDialogFragment search = (DataSearchDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("dataSearchDialogFragmentV2");
        assertNotNull(search);
        // The search opens with search type "2", which is the member search.
        assertEquals("2", search.requireArguments().getString("search_type"));
    }

    @Test
    public void pendingLinkOpensThePayStoreOnceOrTheLinkedProfile() throws Exception {
        // With room label "5" pending, opening the main screen should start the pay store.
        SessionStore.setRoomLabel("5");
        openMain();
        boolean store = false;
        // Every started intent is drained, since other activities may start alongside the store.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null;
             next = shadowOf(main).getNextStartedActivity()) {
            store |= HLPayStoreActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue("pay store not opened", store);
        // The label is cleared after use, so the store opens only once.
        assertEquals("", SessionStore.getRoomLabel());

        // Label "4" together with room name "10002" links to that member's profile instead.
        SessionStore.setRoomLabel("4");
        SessionStore.setRoomName("10002");
        explore().refresh();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("HLAboutItDialogFragmentV2") != null);
        assertEquals("10002", shownProfile().requireArguments().getString("m_s_id"));
        // In the profile case the label is left in place.
        assertFalse(SessionStore.getRoomLabel().isEmpty());

        // the main screen is gone before the reload's reply: nothing opens, and the link waits
        SessionStore.setRoomLabel("5");
        explore().refresh();
        // The activity is destroyed before the reload's reply arrives.
        controller.pause().stop().destroy();
        controller = null;
        // Time passes so that the pending reply arrives after the activity is gone.
        ExploreSession.pass(1100);
        settle();
        assertEquals("5", SessionStore.getRoomLabel());
    }
}
