package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.MainScreen.find;
import static com.cysavo.smeeth.ui.MainScreen.row;
import static com.cysavo.smeeth.ui.MainScreen.settle;
import static com.cysavo.smeeth.ui.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLNoScrollViewPager;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tab 0, the posts home: banner, coins, search, and the hot and follow feeds. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
        SessionStore.setRoomLabel("");
        SessionStore.setVipLevel("0");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    private HLMainActivity postsHome(String phone) throws Exception {
        MainScreen.login(server, phone);
        HLMainActivity main = MainScreen.openMain(null);
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(0).select();
        settle(1000);
        return main;
    }

    @Test
    public void postsHomeShowsTheBalanceAndItsIconsOpenTheStoreAndTheSearch() throws Exception {
        HLMainActivity main = postsHome("912000101");

        assertEquals("500", ((TextView) main.findViewById(R.id.tvFdiRhinestoneNumber)).getText().toString());
        tap(main.findViewById(R.id.ivFdiRhinestonePicture));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(HLPayStoreActivity.class.getName(), store.getComponent().getClassName());

        tap(main.findViewById(R.id.ivFdlSearch));
        Fragment search = find(main.getSupportFragmentManager(), "dataSearchDialogFragmentV2");
        assertNotNull(search);
        assertEquals("1", search.getArguments().getString("search_type"));
    }

    @Test
    public void bannerTapOfAPageTypeSwitchesToTheAboutMeTab() throws Exception {
        HLMainActivity main = postsHome("912000102");

        ViewGroup banner = main.findViewById(R.id.bgabFdlAdvertisement);
        // banner 1 of the seed: template 12, function 1
        java.util.List<View> items = org.robolectric.util.ReflectionHelpers.getField(banner, "mViews");
        tap(items.get(0));
        settle(500);
        assertEquals(4, ((HLNoScrollViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void hotPostsFillTheGridAndATapOpensTheWall() throws Exception {
        HLMainActivity main = postsHome("912000103");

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
        assertEquals(3, ((HLNoScrollViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());

        MainScreen.Reply r = new MainScreen.Reply();
        ApiClient.getInstance().trackMember(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "fa", "10001", r);
        MainScreen.await(r);
        MainScreen.followFeed(main).onRefresh();
        settle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rvFdfDynamicFollow).getVisibility());
        View newest = row(main.findViewById(R.id.rvFdfDynamicFollow), 0);
        assertEquals("小雨", ((TextView) newest.findViewById(R.id.tvRdfbNickname)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.ivRdfbLockIcon).getVisibility());
        tap(newest.findViewById(R.id.ivRdfbHeadPicture));
        assertEquals("10001", find(main.getSupportFragmentManager(), "HLAboutItDialogFragmentV2")
                .getArguments().getString("m_s_id"));
    }
}
