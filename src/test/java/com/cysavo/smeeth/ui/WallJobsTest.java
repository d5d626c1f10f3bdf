package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.MainScreen.find;
import static com.cysavo.smeeth.ui.MainScreen.inWindows;
import static com.cysavo.smeeth.ui.MainScreen.row;
import static com.cysavo.smeeth.ui.MainScreen.settle;
import static com.cysavo.smeeth.ui.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.DynamicWallAdapter2;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.activity.HLLensUploadActivity;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The full-screen wall of posts, opened from the hot and follow feeds. */
@RunWith(RobolectricTestRunner.class)
public class WallJobsTest {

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

    private HLMainActivity main;

    /** Logs in, shows the posts home and opens the wall at a hot post. */
    private ViewPager2 hotWall(String phone, int position) throws Exception {
        MainScreen.login(server, phone);
        main = MainScreen.openMain(null);
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(0).select();
        settle(1000);
        RecyclerView grid = row(main.findViewById(R.id.rvFdhDynamicHot), 0).findViewById(R.id.rvRdhbDynamicHotBody);
        tap(row(grid, position));
        return (ViewPager2) MainScreen.wall(main);
    }

    /** Logs in, follows member 10001 and opens the wall at the newest post of the follow feed. */
    private ViewPager2 followWall(String phone) throws Exception {
        MainScreen.login(server, phone);
        main = MainScreen.openMain(null);
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(0).select();
        settle(1000);
        tap(main.findViewById(R.id.tvFdlDynamicFollow));
        follow("10001");
        MainScreen.followFeed(main).onRefresh();
        settle(1000);
        tap(row(main.findViewById(R.id.rvFdfDynamicFollow), 0).findViewById(R.id.ivRdfbDynamicCover));
        return (ViewPager2) MainScreen.wall(main);
    }

    private static void follow(String id) throws Exception {
        MainScreen.Reply r = new MainScreen.Reply();
        ApiClient.getInstance().trackMember(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "fa", id, r);
        MainScreen.await(r);
    }

    private static DynamicWallAdapter2 adapter(ViewPager2 wall) {
        return (DynamicWallAdapter2) wall.getAdapter();
    }

    @Test
    public void lockedPostIsBlurredUntilUnlockedWithCoinsAndTheFeedShowsItUnlocked() throws Exception {
        ViewPager2 wall = followWall("912000201");
        View page = row(wall, 0);
        assertEquals("私房照", adapter(wall).getItems().get(0).getJob());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvRdwUnlock).getVisibility());

        MainScreen.Reply balance = new MainScreen.Reply();
        ApiClient.getInstance().fetchSubInfo(SessionStore.getMemberId(), SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), balance);
        int coins = Integer.parseInt(MainScreen.await(balance).getString("m_rhinestone_coin"));
        tap(page.findViewById(R.id.tvRdwUnlock));
        settle(500);
        assertEquals(String.valueOf(coins - 150), SessionStore.getCoinAmount());
        assertEquals(View.GONE, row(wall, 0).findViewById(R.id.tvRdwUnlock).getVisibility());
        ((DialogFragment) find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment")).dismiss();
        settle(300);
        assertEquals(View.GONE, row(main.findViewById(R.id.rvFdfDynamicFollow), 0)
                .findViewById(R.id.ivRdfbLockIcon).getVisibility());
    }

    @Test
    public void tooFewCoinsForTheUnlockOpenTheStore() throws Exception {
        ViewPager2 wall = followWall("912000202");
        SessionStore.setCoinAmount("100");
        tap(row(wall, 0).findViewById(R.id.tvRdwUnlock));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HLPayStoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", adapter(wall).getItems().get(0).getTagline());
    }

    @Test
    public void followingThePublisherMarksAllTheirPosts() throws Exception {
        ViewPager2 wall = hotWall("912000203", 0);
        assertEquals("10002", adapter(wall).getItems().get(0).getWeight());
        tap(row(wall, 0).findViewById(R.id.tvRdwFollow));
        settle(500);
        assertEquals("1", adapter(wall).getItems().get(0).getNote());
        assertEquals(View.GONE, row(wall, 0).findViewById(R.id.tvRdwFollow).getVisibility());
    }

    @Test
    public void likingAnotherMembersPostTurnsTheHeartOn() throws Exception {
        ViewPager2 wall = hotWall("912000204", 0);
        tap(row(wall, 0).findViewById(R.id.ivRdwLike));
        settle(500);
        assertEquals("1", adapter(wall).getItems().get(0).getAlias());
    }

    @Test
    public void ownPostsHeartOpensItsLikeList() throws Exception {
        // member 10001 signs in with its phone; its own post in the hot wall
        ViewPager2 wall = hotWall("912000001", 1);
        tap(row(wall, 1).findViewById(R.id.ivRdwLike));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HLLikeListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(adapter(wall).getItems().get(1).getGender(), next.getStringExtra("dy_id"));
    }

    @Test
    public void messageToThePublisherIsSentAndMediaGoesToTheCaptureScreen() throws Exception {
        ViewPager2 wall = followWall("912000205");
        tap(row(wall, 0).findViewById(R.id.ivRdwChatMessage));
        EditText text = (EditText) inWindows(R.id.etVmcEditMessage);
        assertNotNull(text);
        text.setText("你好");
        tap(inWindows(R.id.ivVmcSendMessage));
        settle(500);
        assertEquals("", text.getText().toString());

        tap(row(wall, 0).findViewById(R.id.ivRdwChatMessage));
        tap(inWindows(R.id.ivVmcUploadFile));
        tap(inWindows(R.id.tvVsu_Lens));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HLLensUploadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("fromWhere"));
        assertEquals("10001", next.getStringExtra("m_r_id"));
    }

    @Test
    public void avatarOpensTheProfileAndClosesTheWall() throws Exception {
        ViewPager2 wall = hotWall("912000206", 0);
        tap(row(wall, 0).findViewById(R.id.ivRdwHeadPicture));
        assertNotNull(find(main.getSupportFragmentManager(), "HLAboutItDialogFragmentV2"));
        assertNull(find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment"));
    }

    @Test
    public void ownPostCanBeDeletedFromTheMenu() throws Exception {
        ViewPager2 wall = hotWall("912000001", 1);
        String id = adapter(wall).getItems().get(1).getGender();
        tap(row(wall, 1).findViewById(R.id.ivRdwMenu));
        DialogFragment menu = (DialogFragment) find(main.getSupportFragmentManager(), "hlControlListDialogFragment");
        assertEquals(View.VISIBLE, menu.getDialog().findViewById(R.id.tvDclDownload).getVisibility());
        tap(menu.getDialog().findViewById(R.id.tvDclDeleteDynamic));
        DialogFragment confirm = (DialogFragment) find(main.getSupportFragmentManager(), "hlMessageDeleteDialogFragment");
        tap(confirm.getDialog().findViewById(R.id.tvVddDynamicMessageConfirm));
        settle(500);
        assertNull(find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment"));

        MainScreen.Reply r = new MainScreen.Reply();
        ApiClient.getInstance().fetchDynamicPage(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "3", "0", "12", r);
        assertEquals(2, MainScreen.await(r).getJSONArray("list").length());
    }

    @Test
    public void swipeDownClosesTheWall() throws Exception {
        ViewPager2 wall = hotWall("912000207", 0);
        View group = row(wall, 0).findViewById(R.id.clRdwGroup);
        long t = SystemClock.uptimeMillis();
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        settle(300);
        assertNull(find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment"));
    }
}
