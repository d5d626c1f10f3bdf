/*
 * Drives the chat list tab of HLMainActivity and the chat room HLChatRoomActivityV2 under
 * Robolectric against a StubServer, with two members. The other member logs in first and keeps its
 * own token for direct server calls. The app's member then logs in last and becomes the session in
 * SessionStore and ChatSocketClient. Tests act on real views and dialogs, then poll with
 * idleUntil, which runs the main looper until a condition holds or 10 s pass, because replies and
 * socket pushes arrive asynchronously. Several checks read private fields by reflection, and after
 * each test the launched screens, the socket singleton and the server are torn down.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.TestLogin.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.activity.HLChatRoomActivityV2;
import com.cysavo.smeeth.ui.activity.HLFileUploadActivity;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.DynamicWallDialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The chat jobs: the chat list tab (ChatRoomListFragment in HLMainActivity) and the chat room
 * (HLChatRoomActivityV2), with two members on the stand-in server: one is the app's session, the
 * other acts through its own token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatJobsTest {

    private StubServer server;
    /**
     * Set by twoMembers: the other member's id and token, and the app's member id.
     */
    private String other;
    private String otherToken;
    private String me;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    /** Screens started by a test; destroyed after it so their timers and socket listeners end. */
    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    /**
     * The controller is recorded before setup, so stopServer destroys it even when setup or the
     * test fails.
     */
    private <T extends Activity> ActivityController<T> launch(ActivityController<T> c) {
        started.add(c);
        return c.setup();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> c : started) {
            // Each screen is paused, stopped and destroyed in lifecycle order before the socket is
            // closed.
            c.pause().stop().destroy();
        }
        // ChatSocketClient is a singleton shared across tests. Its listeners would still point at
        // destroyed screens unless they are cleared here.
        ChatSocketClient.getInstance().setMessageListener(null);
        ChatSocketClient.getInstance().setRoomListListener(null);
        ChatSocketClient.getInstance().setConnectionListener(null);
        ChatSocketClient.getInstance().closeSocket();
        // The room label picks HLMainActivity's starting tab (tests set "3" for the chat tab), so
        // it is emptied for the next test.
        SessionStore.setRoomLabel("");
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    // ---------------------------------------------------------------- helpers

    private static final class Outcome implements ApiClient.ResponseCallback {
        /**
         * Only the error code is kept; the block test waits on it for the server's refusal.
         */
        volatile String code;

        @Override
        public void onSuccess(String body) {
        }

        @Override
        public void onError(String code, String msg) {
            this.code = code;
        }
    }

    /**
     * Polls every 10 ms, idling the main looper between checks, for up to 10 s. The final
     * assertion checks the condition once more, so one that turns true on the last pass still
     * counts.
     */
    private static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Version check and phone login as HLAnyLoginActivity does them; the session is this member's. */
    private String login(String phone, String nickname) throws Exception {
        // Besides TestLogin.login, copies the coin balance and face URL into SessionStore, points
        // the socket singleton at this member's id and token, and sets the given nickname. The
        // call helper fails the test if any of these requests errors.
        JSONObject member = com.cysavo.smeeth.TestLogin.login(server, phone);
        String mid = member.getString("m_id");
        SessionStore.setCoinAmount(member.getString("m_rhinestone_coin"));
        SessionStore.setFaceUrl(member.getString("m_faceURL"));
        ChatSocketClient.getInstance().setUserId(mid);
        ChatSocketClient.getInstance().setToken(SessionStore.getDecodedPayload());
        call(o -> ApiClient.getInstance().updateProfile(mid, "1", nickname, "", "", "", "",
                SessionStore.getDecodedPayload(), o));
        return mid;
    }

    /** The other member logs in first and keeps its token; then the app's member logs in. */
    private void twoMembers(String otherPrice) throws Exception {
        // The order matters, because each login replaces the session. The other member's token is
        // copied right after its own login, and the app's member logs in last.
        other = login("922000001", "阿光");
        otherToken = SessionStore.getDecodedPayload();
        // Sets the price each message to the other member costs; the room test shows that changing
        // this value changes the send hint.
        call(o -> ApiClient.getInstance().updateNickName(other, "3", "", "", otherPrice, "", "", otherToken, o));
        me = login("922000002", "小安");
    }

    private void otherSends(String text) throws Exception {
        // Sends from the other member with its own token, so the message lands in the history and
        // is pushed to the app's socket once that socket is logged in.
        call(o -> ApiClient.getInstance().sendMessage(other, me, otherToken, text, o));
    }

    /** The chat room started with the six extras its openers pass. */
    private ActivityController<HLChatRoomActivityV2> openRoom(String price, String blocked) {
        // The extras are the same six the chat list row passes. A blocked value of "1" opens the
        // room with the input disabled, and the price feeds the send hint.
        Bundle extras = new Bundle();
        extras.putString("msgCoin", price);
        extras.putString("m_r_id", other);
        extras.putString("faceURL", "");
        extras.putString("nickName", "阿光");
        extras.putString("my_inothblacklist", "0");
        extras.putString("oth_inmyblacklist", blocked);
        Intent intent = new Intent().putExtras(extras);
        return launch(Robolectric.buildActivity(HLChatRoomActivityV2.class, intent));
    }

    /**
     * The count includes date header rows as well as messages.
     */
    private static RecyclerView.Adapter<?> chatRows(Activity room) {
        return ((RecyclerView) room.findViewById(R.id.rvAcr_ChatMessage)).getAdapter();
    }

    /** Waits until the app's socket has logged in (the screens then drop their connection listener). */
    private static void awaitSocketLogin() throws InterruptedException {
        // Login counts as done when the socket is open and its private connectionListener has been
        // cleared, which the screens do after the socket login.
        idleUntil("socket login", () -> ChatSocketClient.getInstance().isSocketOpen()
                && fieldUnchecked(ChatSocketClient.getInstance(), "connectionListener") == null);
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given one, or null if none does.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Opens the gift panel, then taps a gift twice: to choose it and to send it. */
    private static void sendGift(HLChatRoomActivityV2 room, String name) throws Exception {
        // The gift panel can only be used after its two gift tabs have loaded.
        idleUntil("gift tabs", () -> ((com.google.android.material.tabs.TabLayout) room.findViewById(R.id.tlAcr_GiftTag))
                .getTabCount() == 2);
        room.findViewById(R.id.ivAcr_GiftMenu).performClick();
        idleUntil("panel open", () -> {
            // Each poll also moves the looper clock 100 ms, so delayed main-thread work runs
            // before the private giftPanelOpen flag is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (Boolean) fieldUnchecked(room, "giftPanelOpen");
        });
        // Lays the window out so the gift pager's pages hold views that findText can reach.
        layout(room);
        View gift = findText(room.findViewById(R.id.vpAcr_GiftSelect), name);
        // Climbs from the gift's name label up to its clRgl_Group cell, which is the view that
        // takes the clicks.
        while (gift.getId() != R.id.clRgl_Group) {
            gift = (View) gift.getParent();
        }
        gift.performClick();
        Thread.sleep(1100); // past the click throttle
        gift.performClick();
    }

    /** The dialog of the DialogFragment shown under this tag. */
    private static android.app.Dialog dialog(FragmentActivity a, String tag) {
        // Throws if no fragment has this tag. Callers idle the looper first, so that the
        // fragment's dialog exists.
        return ((androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Looks only at fields declared by the object's own class.
     */
    private static Object field(Object o, String name) throws Exception {
        return field(o, o.getClass(), name);
    }

    /**
     * Names the declaring class explicitly, which is needed for inherited fields such as
     * RecyclerView's mScrollListeners.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Measures and lays out the whole window at 1080x1920, so that RecyclerView children exist and
     * getChildAt finds rows.
     */
    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    // ---------------------------------------------------------------- chat list tab

    @Test
    public void chatListTabShowsTheRoomsAndARowOpensTheRoom() throws Exception {
        twoMembers("20");
        otherSends("在嗎？");
        SessionStore.setRoomLabel("3"); // start on the chat tab

        HLMainActivity main = launch(Robolectric.buildActivity(HLMainActivity.class)).get();
        // Runs the first 400 ms of posted work before polling begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AtomicReference<ChatRoomListFragment> tab = new AtomicReference<>();
        // The tab's fragment may appear only after launch, so each poll looks it up again until
        // its list shows exactly one room.
        idleUntil("chat list row", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ChatRoomListFragment && f.getView() != null) {
                    tab.set((ChatRoomListFragment) f);
                }
            }
            return tab.get() != null && ((RecyclerView) tab.get().getView().findViewById(R.id.rvFcrl_ChatRoomList))
                    .getAdapter().getItemCount() == 1;
        });
        RecyclerView list = tab.get().getView().findViewById(R.id.rvFcrl_ChatRoomList);
        layout(main);
        View row = list.getChildAt(0);
        assertEquals("阿光", ((TextView) row.findViewById(R.id.tv_chatroom_list_item_nickname)).getText().toString());
        assertEquals("在嗎？", ((TextView) row.findViewById(R.id.tv_chatroom_list_item_message)).getText().toString());
        // The one message the other member sent is still unread.
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_chatroom_list_item_unread)).getText().toString());
        // the heads strip (the seed's members) is not empty: the chat tab shows its dot
        assertEquals(View.VISIBLE, tab.get().getView().findViewById(R.id.rvFcrl_HeadList).getVisibility());
        assertEquals(View.VISIBLE, ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.main_tab))
                .getTabAt(1).getCustomView().findViewById(R.id.ivIconPoint).getVisibility());

        row.performClick();
        // The row opens the room with the extras that openRoom mimics: price 20 from twoMembers,
        // and both block flags "0".
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HLChatRoomActivityV2.class.getName(), opened.getComponent().getClassName());
        assertEquals(other, opened.getStringExtra("m_r_id"));
        assertEquals("20", opened.getStringExtra("msgCoin"));
        assertEquals("阿光", opened.getStringExtra("nickName"));
        assertEquals("", opened.getStringExtra("faceURL"));
        assertEquals("0", opened.getStringExtra("my_inothblacklist"));
        assertEquals("0", opened.getStringExtra("oth_inmyblacklist"));

        // a new message pushed over the socket refreshes the list shown
        awaitSocketLogin();
        otherSends("還在嗎？");
        // The window is laid out on each poll so the first child shows the adapter's updated row.
        idleUntil("refreshed list", () -> {
            layout(main);
            View r = list.getChildAt(0);
            return r != null && "還在嗎？".contentEquals(
                    ((TextView) r.findViewById(R.id.tv_chatroom_list_item_message)).getText());
        });
    }

    @Test
    public void emptyChatListOffersAddFriendsWhichPagesToExplore() throws Exception {
        // A member with no rooms: twoMembers is not called, so no one has written to this member.
        me = login("922000003", "小安");
        SessionStore.setRoomLabel("3");
        HLMainActivity main = launch(Robolectric.buildActivity(HLMainActivity.class)).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AtomicReference<View> empty = new AtomicReference<>();
        idleUntil("empty view", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ChatRoomListFragment && f.getView() != null) {
                    empty.set(f.getView().findViewById(R.id.llFcrl_Empty));
                }
            }
            return empty.get() != null && empty.get().getVisibility() == View.VISIBLE;
        });
        empty.get().findViewById(R.id.tvFcrl_AddFriends).performClick();
        // The add-friends link switches the main pager to index 3.
        assertEquals(3, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    // ---------------------------------------------------------------- chat room

    @Test
    public void roomShowsHistorySendsAPaidTextAndReceivesTheOtherSide() throws Exception {
        twoMembers("20");
        otherSends("早安");
        ActivityController<HLChatRoomActivityV2> c = openRoom("20", "0");
        HLChatRoomActivityV2 room = c.get();
        // date header + the received text
        idleUntil("history", () -> chatRows(room).getItemCount() == 2);
        layout(room);
        assertNotNull(findText(room.findViewById(R.id.rvAcr_ChatMessage), "早安"));
        // The send hint joins the AtDiamond and SendMessage strings around the price 20.
        assertEquals(room.getString(R.string.AtDiamond) + "20" + room.getString(R.string.SendMessage),
                ((EditText) room.findViewById(R.id.etAcr_EditMessage)).getHint().toString());

        // Sending waits until the socket login has finished.
        awaitSocketLogin();
        ((EditText) room.findViewById(R.id.etAcr_EditMessage)).setText("午安");
        room.findViewById(R.id.ivAcr_SendMessage).performClick();
        // its date header merges with the one already shown
        idleUntil("sent row", () -> chatRows(room).getItemCount() == 3);
        JSONObject mine = call(o -> ApiClient.getInstance().getMemberInfo(me, me, SessionStore.getDecodedPayload(), o));
        // A new member starts with 500 coins, and one message at price 20 leaves 500 − 20 = 480.
        assertEquals("480", mine.getString("m_rhinestone_coin"));

        // the other member's message arrives over the socket
        otherSends("晚安");
        // Four rows now: the date header, the first received text, the sent text and this new one.
        idleUntil("received row", () -> chatRows(room).getItemCount() == 4);
        layout(room);
        assertNotNull(findText(room.findViewById(R.id.rvAcr_ChatMessage), "晚安"));

        // and so does a change of its price
        call(o -> ApiClient.getInstance().updateNickName(other, "3", "", "", "30", "", "", otherToken, o));
        idleUntil("price hint", () -> (room.getString(R.string.AtDiamond) + "30" + room.getString(R.string.SendMessage))
                .contentEquals(((EditText) room.findViewById(R.id.etAcr_EditMessage)).getHint()));
    }

    @Test
    public void tooFewCoinsForTheMessagePriceOpensTheStore() throws Exception {
        // At a price of 800, a 500-coin balance cannot pay for one message, so pressing send
        // starts HLPayStoreActivity.
        twoMembers("800");
        HLChatRoomActivityV2 room = openRoom("800", "0").get();
        ((EditText) room.findViewById(R.id.etAcr_EditMessage)).setText("哈囉");
        room.findViewById(R.id.ivAcr_SendMessage).performClick();
        Intent store = shadowOf(room).getNextStartedActivity();
        assertEquals(HLPayStoreActivity.class.getName(), store.getComponent().getClassName());
    }

    @Test
    public void scrollingToTheTopLoadsOlderHistory() throws Exception {
        twoMembers("0");
        // Twelve messages: the first page shows the newest 10, and the older page shows the
        // remaining 2.
        for (int i = 1; i <= 12; i++) {
            otherSends("第" + i + "則");
        }
        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        // one date header and the newest 10
        idleUntil("first page", () -> chatRows(room).getItemCount() == 11);
        RecyclerView list = room.findViewById(R.id.rvAcr_ChatMessage);
        layout(room);
        // the user scrolls to the top and lets go
        list.scrollToPosition(0);
        layout(room);
        // The scroll listeners, taken from RecyclerView's private mScrollListeners, are called by
        // hand with SCROLL_STATE_IDLE, as happens when a real drag ends.
        for (Object l : (java.util.List<?>) field(list, RecyclerView.class, "mScrollListeners")) {
            ((RecyclerView.OnScrollListener) l).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        // two older rows; the date header moves up to them
        idleUntil("older page", () -> chatRows(room).getItemCount() == 13);
        list.scrollToPosition(0);
        layout(room);
        // The oldest message is in the list only after the older page has loaded.
        assertNotNull(findText(list, "第1則"));
    }

    @Test
    public void giftPanelSendsTheChosenGift() throws Exception {
        twoMembers("0");
        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        awaitSocketLogin();
        sendGift(room, "玫瑰");
        // The chosen gift takes the balance from 500 down to 490.
        idleUntil("balance", () -> "490".equals(SessionStore.getCoinAmount()));
        // the sent gift comes back over the socket as an own row
        idleUntil("gift row", () -> chatRows(room).getItemCount() == 1);
    }

    @Test
    public void attachedMediaIsShownWhenTheUploadScreenReturns() throws Exception {
        twoMembers("0");
        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        // Waits on the private loading flag so the first history load has finished before the
        // attach menu is opened.
        idleUntil("history", () -> !(Boolean) fieldUnchecked(room, "loading"));
        room.findViewById(R.id.ivAcr_UploadFile).performClick();
        ((View) field(room, "fileButton")).performClick();
        // The upload screen is started for a result, carrying fromWhere "1" and the partner's id.
        org.robolectric.shadows.ShadowActivity.IntentForResult upload = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(HLFileUploadActivity.class.getName(), upload.intent.getComponent().getClassName());
        assertEquals("1", upload.intent.getExtras().getString("fromWhere"));
        assertEquals(other, upload.intent.getExtras().getString("m_r_id"));

        // what the upload screen sends for a picture
        uploadToRoom(SessionStore.getDecodedPayload(), me, other, "2", "10");

        // Handing RESULT_OK back makes the room reload its history, which now holds a date header
        // and the picture.
        shadowOf(room).receiveResult(upload.intent, Activity.RESULT_OK, new Intent());
        idleUntil("reloaded history", () -> chatRows(room).getItemCount() == 2);
    }

    /** What the upload screens send (ChatroomUploader) for one file to a room. */
    private static void uploadToRoom(String tok, String mid, String to, String type, String price) throws Exception {
        // A type of "1" sends a .mp4 file and any other type sends a .jpg, each holding three
        // bytes.
        File file = File.createTempFile("chat", "1".equals(type) ? ".mp4" : ".jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        AtomicReference<String> reply = new AtomicReference<>();
        ChatroomUploader uploader = new ChatroomUploader();
        uploader.setCallback(new ChatroomUploader.ChatroomUploadCallback() {
            @Override
            public void onSuccess(String json) {
                reply.set(json);
            }

            @Override
            public void onFailure(String json) {
                reply.set(json);
            }
        });
        uploader.upload(file.getPath(), tok, mid, "給你", type, price, to, "0");
        // "0" in returnValue means the server accepted the file for the room.
        assertEquals("0", new JSONObject(reply.get()).getString("returnValue"));
    }

    /**
     * Wraps the checked reflection exceptions so the lookup can run inside BooleanSupplier
     * lambdas, which cannot throw them.
     */
    private static Object fieldUnchecked(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void blockingFromTheMenuDisablesTheInputAndLeavingReturnsTheFlag() throws Exception {
        twoMembers("0");
        ActivityController<HLChatRoomActivityV2> c = openRoom("0", "0");
        HLChatRoomActivityV2 room = c.get();
        room.findViewById(R.id.ivAcr_ToolbarMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The block entry opens a confirmation dialog. Idling between the clicks lets each
        // DialogFragment create its dialog before findViewById runs on it.
        dialog(room, "hlControlListDialogFragment").findViewById(R.id.tvDclBlockade).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = dialog(room, "hlMessageDeleteDialogFragment");
        confirm.findViewById(R.id.tvVbiBlockadeConfirm).performClick();
        EditText input = room.findViewById(R.id.etAcr_EditMessage);
        idleUntil("blocked", () -> !input.isEnabled());
        assertEquals(room.getString(R.string.heIsInTheBlocklistOfChat), input.getHint().toString());
        // the server holds the block: the other member can no longer write
        Outcome refused = new Outcome();
        // The block is enforced on the server: the other member's send now comes back refused with
        // 5001.
        ApiClient.getInstance().sendMessage(other, me, otherToken, "喂", refused);
        idleUntil("refusal", () -> refused.code != null);
        assertEquals("5001", refused.code);

        room.findViewById(R.id.ivAcr_ToolbarBack).performClick();
        // Leaving the room finishes it with RESULT_OK and oth_inmyblacklist "1", so the screen
        // that opened it receives the new flag.
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertEquals("1", shadowOf(room).getResultIntent().getStringExtra("oth_inmyblacklist"));
    }

    @Test
    public void receivedLockedPictureOpensTheWallInChatModeAndTheTutorialOnce() throws Exception {
        twoMembers("0");
        // A picture from the other member, sent with a price of 10.
        uploadToRoom(otherToken, other, me, "2", "10");

        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        idleUntil("history", () -> chatRows(room).getItemCount() == 2);
        layout(room);
        RecyclerView list = room.findViewById(R.id.rvAcr_ChatMessage);
        // Row 0 is the date header and row 1 the picture.
        list.getChildAt(1).findViewById(R.id.ivRcfMessagePicture).performClick();
        idleUntil("wall", () -> room.getSupportFragmentManager().findFragmentByTag("HLDynamicWallDialogFragment") != null);
        DynamicWallDialogFragment wall = (DynamicWallDialogFragment)
                room.getSupportFragmentManager().findFragmentByTag("HLDynamicWallDialogFragment");
        // The wall is opened with fromWherePage "8". Because no tutorial close was recorded,
        // HLTutorialActivity starts as well.
        assertEquals("8", wall.getArguments().getString("fromWherePage"));
        Intent tutorial = shadowOf(room).getNextStartedActivity();
        assertEquals(HLTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
    }

    @Test
    public void longPressCopiesAndDeletesOwnMessage() throws Exception {
        twoMembers("0");
        // The app's member sends this message itself, which makes it an own row that can be
        // deleted.
        call(o -> ApiClient.getInstance().sendMessage(me, other, SessionStore.getDecodedPayload(), "打錯了", o));
        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        idleUntil("history", () -> chatRows(room).getItemCount() == 2);
        layout(room);
        RecyclerView list = room.findViewById(R.id.rvAcr_ChatMessage);
        // Row 1 is the own message; a long press opens the control list.
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog(room, "hlControlListDialogFragment").findViewById(R.id.tvDclCopy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                room.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("打錯了", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Thread.sleep(1100); // past the long-press throttle
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = dialog(room, "hlControlListDialogFragment");
        menu.findViewById(R.id.tvDclDeleteMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = dialog(room, "hlMessageDeleteDialogFragment");
        confirm.findViewById(R.id.tvVdmDeleteMessageConfirm).performClick();
        // Deleting leaves only the date header in the list, and the server history for the pair is
        // empty too.
        idleUntil("row removed", () -> chatRows(room).getItemCount() == 1);
        JSONObject history = call(o -> ApiClient.getInstance().fetchReplies(me, other, "0", "10",
                SessionStore.getDecodedPayload(), o));
        assertEquals(0, history.getJSONArray("list").length());
    }

    @Test
    public void receivedVideoAndGiftRowsShowTheirViews() throws Exception {
        twoMembers("0");
        // The other member sends gift "1" before the video, so row 1 is the gift and row 2 the
        // video.
        call(o -> ApiClient.getInstance().fetchGroup(other, me, otherToken, "1", o));
        uploadToRoom(otherToken, other, me, "1", "0");
        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        idleUntil("history", () -> chatRows(room).getItemCount() == 3);
        layout(room);
        RecyclerView list = room.findViewById(R.id.rvAcr_ChatMessage);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivRcfMessageGift).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ivRcfMessageMovie).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.ivRcfMessageMovie).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.ivRcfMessageGift).getVisibility());
    }

    @Test
    public void droppedSocketReconnectsAndMessagesStillArrive() throws Exception {
        twoMembers("0");
        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        awaitSocketLogin();
        // Closes the app's socket from the client side. The second awaitSocketLogin then waits for
        // a new open connection with a finished login.
        ChatSocketClient.getInstance().closeSocket();
        idleUntil("closed", () -> !ChatSocketClient.getInstance().isSocketOpen());
        awaitSocketLogin();
        otherSends("回來了嗎");
        idleUntil("received row", () -> chatRows(room).getItemCount() == 1);
        // Another 500 ms passes, and the message must still appear exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, chatRows(room).getItemCount());
    }

    @Test
    public void expiredMediaShowsTheExpiredDialogAndNoSecondTutorial() throws Exception {
        twoMembers("0");
        uploadToRoom(otherToken, other, me, "2", "10");
        // the file outlives its 72 hours on the server
        Object state = field(server, "state");
        for (Object r : ((java.util.Map<?, ?>) field(state, "rooms")).values()) {
            for (Object m : (java.util.List<?>) field(r, "messages")) {
                java.lang.reflect.Field time = m.getClass().getDeclaredField("time");
                time.setAccessible(true);
                time.setLong(m, System.currentTimeMillis() - 100 * 3600_000L);
            }
        }
        // the tutorial was closed once before
        com.cysavo.smeeth.logic.LocalStorage.getInstance(com.cysavo.smeeth.base.HLApplication.getInstance())
                .trackEvent("Finger_Slide_Close", "1");
        HLChatRoomActivityV2 room = openRoom("0", "0").get();
        idleUntil("history", () -> chatRows(room).getItemCount() == 2);
        layout(room);
        ((RecyclerView) room.findViewById(R.id.rvAcr_ChatMessage)).getChildAt(1)
                .findViewById(R.id.ivRcfMessagePicture).performClick();
        idleUntil("expired dialog",
                () -> room.getSupportFragmentManager().findFragmentByTag("hlDynamicExpiredDialogFragment") != null);
        assertEquals(null, shadowOf(room).getNextStartedActivity());
    }

    @Test
    public void giftBeyondTheBalanceShowsTheCoinsToast() throws Exception {
        twoMembers("495");
        // a message at the other's price leaves 5 coins, less than the cheapest gift
        call(o -> ApiClient.getInstance().sendMessage(me, other, SessionStore.getDecodedPayload(), "嗨", o));
        HLChatRoomActivityV2 room = openRoom("495", "0").get();
        sendGift(room, "玫瑰");
        idleUntil("toast", () -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        // The toast carries the apiReturnValue7001Text string, the screen's text for the server's
        // 7001 not-enough-coins error.
        assertEquals(room.getString(R.string.apiReturnValue7001Text), ((TextView) org.robolectric.shadows.ShadowToast
                .getLatestToast().getView().findViewById(R.id.tvVtn_NoticeText)).getText().toString());
    }

    @Test
    public void unblockingFromTheMenuReopensTheInput() throws Exception {
        twoMembers("0");
        // Sets up the server-side block that the "1" extra reflects. After unblocking, the final
        // otherSends must succeed, because call fails on an error reply such as 5001.
        call(o -> ApiClient.getInstance().reportComment(me, other, SessionStore.getDecodedPayload(), "ba", o));
        HLChatRoomActivityV2 room = openRoom("0", "1").get();
        EditText input = room.findViewById(R.id.etAcr_EditMessage);
        assertEquals(room.getString(R.string.heIsInTheBlocklistOfChat), input.getHint().toString());
        room.findViewById(R.id.ivAcr_ToolbarMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = dialog(room, "hlControlListDialogFragment");
        TextView unblock = menu.findViewById(R.id.tvDclBlockade);
        assertEquals(room.getString(R.string.unblock), unblock.getText().toString());
        unblock.performClick();
        // After unblocking, the hint returns to the normal etAcr_EditMessage_hint text and the
        // input is enabled again.
        idleUntil("unblocked", () -> room.getString(R.string.etAcr_EditMessage_hint).contentEquals(input.getHint()));
        assertTrue(input.isEnabled());
        otherSends("謝謝");
    }

    @Test
    public void likeListOpensTheRoomWithoutTheBlockExtras() throws Exception {
        twoMembers("20");
        // the app's member posts; the other member likes it
        File picture = File.createTempFile("post", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        com.cysavo.smeeth.logic.DynamicUploader uploader = new com.cysavo.smeeth.logic.DynamicUploader();
        uploader.setCallback(new com.cysavo.smeeth.logic.DynamicUploader.DynamicUploadCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onFailure(String json) {
            }
        });
        // The app's member posts, and the first entry of its post list supplies the dy_id that the
        // other member likes.
        uploader.upload(picture.getPath(), picture.getPath(), SessionStore.getDecodedPayload(), me, "貼文", "2", "0", "ALL");
        String dyId = call(o -> ApiClient.getInstance().fetchMemberDynamics(me, SessionStore.getDecodedPayload(), me,
                "0", "10", o)).getJSONArray("list").getJSONObject(0).getString("dy_id");
        call(o -> ApiClient.getInstance().sendLike(other, otherToken, dyId, "c", o));

        HLLikeListActivity likes = launch(Robolectric.buildActivity(HLLikeListActivity.class,
                new Intent().putExtra("dy_id", dyId))).get();
        AtomicReference<View> chat = new AtomicReference<>();
        idleUntil("liker row", () -> {
            layout(likes);
            chat.set(likes.getWindow().getDecorView().findViewById(R.id.iv_likelist_item_gotoChatroom));
            return chat.get() != null;
        });
        chat.get().performClick();
        Intent opened = shadowOf(likes).getNextStartedActivity();
        assertEquals(other, opened.getStringExtra("m_r_id"));
        // The like list passes the partner's id but no block flag at all.
        assertFalse(opened.hasExtra("oth_inmyblacklist"));

        // the room opens and its menu offers to block (no extra counts as not blocked)
        HLChatRoomActivityV2 room = launch(Robolectric.buildActivity(HLChatRoomActivityV2.class, opened)).get();
        room.findViewById(R.id.ivAcr_ToolbarMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = dialog(room, "hlControlListDialogFragment");
        // Without the extra, the menu offers blockade rather than unblock.
        assertEquals(room.getString(R.string.blockade),
                ((TextView) menu.findViewById(R.id.tvDclBlockade)).getText().toString());
    }
}
