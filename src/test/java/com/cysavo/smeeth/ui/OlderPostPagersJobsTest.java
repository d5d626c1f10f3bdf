/*
 * Exercises the older post pager screens against a stub server, checking likes, comments and coin
 * unlocks on another member's post. Each test logs in an owner, uploads a picture post, then logs
 * in a second member so the session belongs to the viewer. It then puts the post where each pager
 * reads it: the hot list or follow list in `DynamicCache`, or an `arrayList` intent extra. The
 * server is started before each test and its address published as a system property that
 * `ApiConfig` reads; both are undone after each test.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.TestLogin.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.data.DynamicCache;
import com.cysavo.smeeth.data.model.DynamicItem;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.model.DynamicPost;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.AboutmeDialog.HLMyselfDynamicActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Jobs of the older post pagers, started with the extras (and cache) their old openers hand on. */
@RunWith(RobolectricTestRunner.class)
public class OlderPostPagersJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A new stub server per test, so members and posts made by one test are not seen through
        // this server by the next.
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    /**
     * Polls up to 15 s of wall time, advancing the main looper 20 ms per round so callbacks posted
     * from network threads run, and sleeping 5 ms so those threads progress. The final assert
     * evaluates the condition once more and fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String login(String phone) throws Exception {
        JSONObject m = com.cysavo.smeeth.TestLogin.login(server, phone);
        // Screens read the coin balance from `SessionStore`, so it is copied from the login reply;
        // unlock tests compare against it.
        SessionStore.setCoinAmount(m.getString("m_rhinestone_coin"));
        return m.getString("m_id");
    }

    /** A picture post by the member now logged in, at the given price; returns its dy_id. */
    private static String post(String mid, String price) throws Exception {
        // The file is given four bytes so the upload has non-empty content.
        File pic = File.createTempFile("pic", ".jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3, 4});
        new DynamicUploader().upload(pic.getPath(), pic.getPath(), SessionStore.getDecodedPayload(), mid, "說明",
                "2", price, "ALL");
        // Reads the post back and takes the first entry of the member's list to learn the
        // server-assigned id.
        return call(r -> ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(),
                mid, "0", "10", r)).getJSONArray("list").getJSONObject(0).getString("dy_id");
    }

    /** Another member's picture post, as the hot feed leaves it in the cache for the pager. */
    private static DynamicItem cachedHotPost(String owner, String dyId) {
        // The pager mutates this same instance, so returning it lets a test watch fields such as
        // like status change.
        DynamicItem item = new DynamicItem();
        item.setDyId(dyId);
        item.setUserId(owner);
        item.setFileType("2");
        item.setDatetime("2026-12-16 10:00:00");
        ArrayList<DynamicItem> list = new ArrayList<>();
        list.add(item);
        DynamicCache.getInstance().saveList(list);
        return item;
    }

    private static HLDynamicViewPagerActivity_Hot openHotPager() {
        // Position 0 selects the single item saved to the cache.
        HLDynamicViewPagerActivity_Hot a = Robolectric.buildActivity(HLDynamicViewPagerActivity_Hot.class,
                new Intent().putExtra("position", 0)).setup().get();
        settle();
        return a;
    }

    private static void settle() {
        // Advances 600 ms of main-looper time so delayed work posted during setup runs before
        // clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void hotPagerLikesAnotherMembersPost() throws Exception {
        String owner = login("911400001");
        String dyId = post(owner, "0");
        // Switches the session to a second member, so the like comes from someone other than the
        // owner.
        login("911400002");
        DynamicItem item = cachedHotPost(owner, dyId);
        HLDynamicViewPagerActivity_Hot a = openHotPager();
        View like = a.findViewById(R.id.iv_dynamic_vp_hot_like);
        assertTrue(like.performClick());
        waitFor(() -> "1".equals(item.getLikeStatus()));
        // The like button is re-enabled only after the request finishes; waiting for it keeps the
        // screen from being torn down mid-request.
        waitFor(like::isEnabled);
    }

    @Test
    public void hotPagerCommentGoesToThePublisher() throws Exception {
        String owner = login("911400031");
        String dyId = post(owner, "0");
        String viewer = login("911400032");
        cachedHotPost(owner, dyId);
        HLDynamicViewPagerActivity_Hot a = openHotPager();
        assertTrue(a.findViewById(R.id.iv_dynamic_vp_hot_message).performClick());
        // The message button opens a `CommentDialog`; the latest shown dialog is taken as that
        // one.
        CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText("你好");
        assertTrue(dialog.findViewById(R.id.tv_comment_dialog_send).performClick());
        TextView done = a.findViewById(R.id.tv_camera_download_complete);
        waitFor(() -> "留言成功".contentEquals(done.getText()));
        // The comment is looked up in the chat history between viewer and owner, which is where it
        // must land to reach the publisher.
        JSONObject history = call(r -> ApiClient.getInstance().fetchReplies(viewer, owner, "0", "10",
                SessionStore.getDecodedPayload(), r));
        assertTrue(history.toString().contains("你好"));
    }

    @Test
    public void followPagerUnlocksAPaidPost() throws Exception {
        String owner = login("911400011");
        String dyId = post(owner, "30");
        login("911400012");
        DynamicItem item = new DynamicItem();
        item.setDyId(dyId);
        item.setUserId(owner);
        item.setFileType("2");
        item.setUnlockPrice("30");
        item.setReply("0");
        item.setDatetime("2026-12-16 10:00:00");
        ArrayList<DynamicItem> list = new ArrayList<>();
        list.add(item);
        // The follow pager reads `saveDynamicList`, a different cache list from the hot pager's
        // `saveList`.
        DynamicCache.getInstance().saveDynamicList(list);
        int coinsBefore = Integer.parseInt(SessionStore.getCoinAmount());

        HLDynamicViewPagerActivity_Follow a = Robolectric.buildActivity(HLDynamicViewPagerActivity_Follow.class,
                new Intent().putExtra("position", 0)).setup().get();
        settle();
        assertTrue(a.findViewById(R.id.ll_dynamic_vp_follow_unlock).performClick());
        waitFor(() -> "1".equals(item.getUnlockStatus())); // what refresh and the cache read
        // Unlocking at price 30 must lower the stored balance by exactly 30, e.g. 500 becomes 470.
        assertEquals(coinsBefore - 30, Integer.parseInt(SessionStore.getCoinAmount()));
    }

    @Test
    public void ownPostsPagerUnlocksAPost() throws Exception {
        String owner = login("911400021");
        String dyId = post(owner, "30");
        login("911400022");
        DynamicPost.DynamicItem item = new DynamicPost.DynamicItem();
        item.setDynamicId(dyId);
        item.setMemberId(owner);
        item.setFileType("2");
        item.setPrice("30");
        item.setUnlockStatus("0");
        item.setCreateTime("2026-12-16 10:00:00");
        ArrayList<DynamicPost.DynamicItem> list = new ArrayList<>();
        list.add(item);
        int coinsBefore = Integer.parseInt(SessionStore.getCoinAmount());
        // These are the extras the own-posts pager reads: the item list, the start index and the
        // owner's face URL and follow status.
        Intent intent = new Intent().putExtra("arrayList", list).putExtra("position", 0)
                .putExtra("faceurl", "").putExtra("follow_status", "1");

        // The opener sets the (static) action listener before starting the screen.
        String[] unlocked = new String[1];
        // A throwaway instance sets the listener; the built activity sees it because the listener
        // is static.
        new HLMyselfDynamicActivity().setDynamicActionListener(new HLMyselfDynamicActivity.DynamicActionListener() {
            @Override
            public void onDeleted(boolean delete) {
            }

            @Override
            public void onPostUnlocked(String id) {
                // An array slot is used because the anonymous class can only capture effectively
                // final locals.
                unlocked[0] = id;
            }

            @Override
            public void onUnlockStateChanged(boolean state) {
            }

            @Override
            public void onFollowStatusChanged(String status) {
            }
        });

        HLMyselfDynamicActivity a = Robolectric.buildActivity(HLMyselfDynamicActivity.class, intent).setup().get();
        settle();
        assertTrue(a.findViewById(R.id.ll_unlock_btn).performClick());
        // The unlock is observed through the listener callback, which reports the post id.
        waitFor(() -> unlocked[0] != null);
        assertEquals(dyId, unlocked[0]);
        assertEquals(coinsBefore - 30, Integer.parseInt(SessionStore.getCoinAmount()));
    }
}
