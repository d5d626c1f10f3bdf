package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Test support: the login calls, the main screen as the login opens it, and finding views. */
public final class MainScreen {

    private MainScreen() {
    }

    /** Runs posted work and lets background replies land, for at least the given clock and wall time. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long clock = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            clock += 50;
            Thread.sleep(10);
        } while (clock < millis || System.currentTimeMillis() < end);
    }

    /** The stand-in server, as the app's first URL setting names it, and a fresh start page. */
    static StubServer startServer() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
        SessionStore.setRoomLabel("");
        SessionStore.setVipLevel("0");
        return server;
    }

    /** Closes the chat socket the main screen logged in, then the server. */
    static void stopServer(StubServer server) {
        ChatSocketClient.getInstance().setRoomListListener(null);
        ChatSocketClient.getInstance().setConnectionListener(null);
        ChatSocketClient.getInstance().closeSocket();
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    /**
     * The version check and the phone login, the calls HLAnyLoginActivity makes, and the member id
     * and token it hands the chat socket (startChatLogin) for the main screen's socket login.
     */
    static String login(StubServer server, String phone) throws Exception {
        JSONObject m = com.cysavo.smeeth.TestLogin.login(server, phone);
        SessionStore.setSgCheck(m.getString("SG_check"));
        ChatSocketClient.getInstance().setUserId(SessionStore.getUserId());
        ChatSocketClient.getInstance().setToken(SessionStore.getSessionToken());
        return m.getString("m_id");
    }

    static HLMainActivity openMain(Intent extras) throws Exception {
        Intent intent = new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), HLMainActivity.class);
        if (extras != null) intent.putExtras(extras);
        HLMainActivity main = Robolectric.buildActivity(HLMainActivity.class, intent).setup().get();
        // the tabs are built 300 ms after onCreate
        settle(1500);
        return main;
    }


    /** Clicks a view the way a tap does, after the throttle window of the last one. */
    static void tap(View v) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        v.performClick();
        settle(300);
    }

    /** A fragment with the given tag anywhere under the activity's fragment managers. */
    static Fragment find(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null) return f;
        for (Fragment child : fm.getFragments()) {
            if (child.isAdded()) {
                f = find(child.getChildFragmentManager(), tag);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The row view at a position of a RecyclerView (or ViewPager2), laid out. */
    public static View row(View list, int position) {
        RecyclerView rv = list instanceof ViewPager2 ? (RecyclerView) ((ViewPager2) list).getChildAt(0) : (RecyclerView) list;
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, h);
        return h.itemView;
    }

    /** A view of a shown popup window (PopupWindow, NoticeToast), newest window first. */
    static View inWindows(int id) throws Exception {
        Object global = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        java.util.List<View> views = org.robolectric.util.ReflectionHelpers.getField(global, "mViews");
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i).findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    /** The follow feed page of the posts home. */
    static com.cysavo.smeeth.ui.dynamic.DynamicFollowFragment followFeed(HLMainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.cysavo.smeeth.ui.dynamic.DynamicListFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof com.cysavo.smeeth.ui.dynamic.DynamicFollowFragment) {
                        return (com.cysavo.smeeth.ui.dynamic.DynamicFollowFragment) c;
                    }
                }
            }
        }
        throw new AssertionError("no follow feed");
    }

    /** The shown wall of posts. */
    static View wall(HLMainActivity main) {
        DialogFragment wall = (DialogFragment) find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment");
        assertNotNull("no wall", wall);
        return wall.getDialog().findViewById(R.id.vpDdwDynamicInfo);
    }
}
