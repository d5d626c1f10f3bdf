/*
 * Robolectric tests that drive the full-screen post wall against a stub server that is started
 * before each test and stopped after it. Most tests sign a member in, open the main activity on
 * its first tab and reach the wall from the hot grid (hotWall) or from the follow feed
 * (followWall). Both helpers store the activity in the shared main field, which later taps,
 * fragment lookups and started-intent checks read. Extra posts are published through
 * DynamicUploader on a worker thread. Outcomes are checked on the DynamicWallAdapter2 items, the
 * bound page views and the server's replies. The last two tests host the tutorial activity and the
 * expired-post dialog on their own.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.MainScreen.find;
import static com.cysavo.smeeth.ui.MainScreen.inWindows;
import static com.cysavo.smeeth.ui.MainScreen.row;
import static com.cysavo.smeeth.ui.MainScreen.settle;
import static com.cysavo.smeeth.ui.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.TestLogin;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.LocalStorage;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.adapter.DynamicWallAdapter2;
import com.cysavo.smeeth.logic.player.VideoPlayerManager;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.activity.HLLensUploadActivity;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.DynamicExpiredDialogFragment;
import com.google.android.exoplayer2.Player;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The full-screen wall of posts, opened from the hot and follow feeds. */
@RunWith(RobolectricTestRunner.class)
public class WallJobsTest {

    /**
     * Server for the current test; a new one is taken before every test and handed back after it.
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

    /**
     * Activity opened by hotWall or followWall, or set directly as the search test does; tests
     * read fragments, started intents and views from it, so it must be set before any such lookup.
     */
    private HLMainActivity main;

    /** Logs in, shows the posts home and opens the wall at a hot post. */
    private ViewPager2 hotWall(String phone, int position) throws Exception {
        // Sign-in comes before the activity opens, so the feeds it loads are requested for this
        // member.
        MainScreen.login(server, phone);
        main = MainScreen.openMain(null);
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(0).select();
        // Gives the hot feed time to load and bind, since the next line reads row 0 of
        // rvFdhDynamicHot.
        settle(1000);
        // The hot list's first row holds a nested grid of posts; position picks a cell in that
        // inner grid, and the wall opens at that post.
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
        // Opens the follow tab before following, so the feed shown at first lacks 10001's posts
        // until onRefresh reloads it.
        tap(main.findViewById(R.id.tvFdlDynamicFollow));
        follow("10001");
        MainScreen.followFeed(main).onRefresh();
        settle(1000);
        // Row 0 of the follow feed is its newest post; tapping its cover opens the wall there.
        tap(row(main.findViewById(R.id.rvFdfDynamicFollow), 0).findViewById(R.id.ivRdfbDynamicCover));
        return (ViewPager2) MainScreen.wall(main);
    }

    private static void follow(String id) throws Exception {
        // TestLogin.call waits for the callback-style request and returns its reply; the session's
        // member id and decoded payload make this the signed-in member's follow of id, with "fa"
        // passed as it stands.
        TestLogin.call(o -> ApiClient.getInstance().trackMember(SessionStore.getMemberId(), SessionStore.getDecodedPayload(),
                "fa", id, o));
    }

    private static DynamicWallAdapter2 adapter(ViewPager2 wall) {
        // Cast throws ClassCastException if the wall was given any other adapter type.
        return (DynamicWallAdapter2) wall.getAdapter();
    }

    /** Signs a member in; their id and token, for posting as them later. */
    private String[] member(String phone) throws Exception {
        MainScreen.login(server, phone);
        // Order matters: index 0 is the member id and index 1 the token, the order publish reads
        // them in.
        return new String[]{SessionStore.getMemberId(), SessionStore.getDecodedPayload()};
    }

    /** Publishes a post of the member the way the upload screens do; its id. */
    private static String publish(String[] member, String title, String type, String price) throws Exception {
        // The uploader takes a path, so a temp file holding four bytes is written first.
        File file = File.createTempFile("post", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        // One-slot array so the anonymous callback can hand the body back; success and failure
        // both store it, and the id is parsed from whichever arrived.
        String[] reply = new String[1];
        DynamicUploader uploader = new DynamicUploader();
        uploader.setCallback(new DynamicUploader.DynamicUploadCallback() {
            @Override
            public void onSuccess(String json) {
                reply[0] = json;
            }

            @Override
            public void onFailure(String json) {
                reply[0] = json;
            }
        });
        // upload runs on its own thread with the token at member[1] and the id at member[0]; the
        // join waits at most 10 s, and if no callback fired by then reply[0] is still null and
        // parsing below throws.
        Thread t = new Thread(() -> uploader.upload(file.getPath(), null, member[1], member[0], title, type, price, "0"));
        t.start();
        t.join(10_000);
        // Returns returnData.dy_id; a body without that path makes getJSONObject throw
        // JSONException and fails the calling test.
        return new JSONObject(reply[0]).getJSONObject("returnData").getString("dy_id");
    }

    /**
     * Linear scan matching each item's getGender value against dyId; the first match's index is
     * returned. Example: items [a, b, c] where b's getGender equals dyId gives 1. No match raises
     * AssertionError instead of returning -1.
     */
    private static int indexOf(ViewPager2 wall, String dyId) {
        for (int i = 0; i < adapter(wall).getItemCount(); i++) {
            if (dyId.equals(adapter(wall).getItems().get(i).getGender())) return i;
        }
        throw new AssertionError("post " + dyId + " not on the wall");
    }

    /** Pages the wall to a post, as a swipe does, and returns its page. */
    private static View page(ViewPager2 wall, int position) throws Exception {
        // Jumps without animation; row is called once before settling and once after, and the
        // second call returns the page as it stands once queued binding work has run.
        wall.setCurrentItem(position, false);
        row(wall, position);
        settle(300);
        return row(wall, position);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * page has no view with that id.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void lockedPostIsBlurredUntilUnlockedWithCoinsAndTheFeedShowsItUnlocked() throws Exception {
        ViewPager2 wall = followWall("912000201");
        View page = row(wall, 0);
        // Row 0 of the follow wall is the newest post of 10001, the member followWall follows; its
        // getJob must be the paid title, and its unlock label must show.
        assertEquals("私房照", adapter(wall).getItems().get(0).getJob());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvRdwUnlock).getVisibility());
        // a followed member's post: the follow feed's mode shows no follow label
        assertEquals(View.GONE, page.findViewById(R.id.tvRdwFollow).getVisibility());

        // Reads the balance from the server before the unlock so the deduction can be checked
        // exactly: 500 before the tap must read "350" in SessionStore after it.
        int coins = Integer.parseInt(TestLogin.call(o -> ApiClient.getInstance().fetchSubInfo(SessionStore.getMemberId(),
                SessionStore.getMemberId(), SessionStore.getDecodedPayload(), o)).getString("m_rhinestone_coin"));
        tap(page.findViewById(R.id.tvRdwUnlock));
        settle(500);
        assertEquals(String.valueOf(coins - 150), SessionStore.getCoinAmount());
        assertEquals(View.GONE, row(wall, 0).findViewById(R.id.tvRdwUnlock).getVisibility());
        ((DialogFragment) find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment")).dismiss();
        settle(300);
        assertEquals(View.GONE, row(main.findViewById(R.id.rvFdfDynamicFollow), 0)
                .findViewById(R.id.ivRdfbLockIcon).getVisibility());
    }

    /** The hot feed opens paid posts: the wall shows no unlock label on them. */
    @Test
    public void hotWallShowsNoUnlockLabelOnAnOpenPaidPost() throws Exception {
        ViewPager2 wall = hotWall("912000206", 0);
        int i = 0;
        while (!"私房照".equals(adapter(wall).getItems().get(i).getJob())) i++;
        View page = page(wall, i);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivRdwDynamicPicture).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tvRdwUnlock).getVisibility());
    }

    @Test
    public void tooFewCoinsForTheUnlockOpenTheStore() throws Exception {
        ViewPager2 wall = followWall("912000202");
        // Balance set locally to 100, below the 150 that an unlock takes in the first test, so the
        // tap starts the store instead of unlocking.
        SessionStore.setCoinAmount("100");
        tap(row(wall, 0).findViewById(R.id.tvRdwUnlock));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HLPayStoreActivity.class.getName(), next.getComponent().getClassName());
        // The item's getTagline value stays "0", so the refused tap changed nothing on the item.
        assertEquals("0", adapter(wall).getItems().get(0).getTagline());
    }

    @Test
    public void followingThePublisherMarksAllTheirPosts() throws Exception {
        ViewPager2 wall = hotWall("912000203", 0);
        // getWeight is checked to be 10002 first, so the follow below is known to target that
        // member.
        assertEquals("10002", adapter(wall).getItems().get(0).getWeight());
        tap(row(wall, 0).findViewById(R.id.tvRdwFollow));
        settle(500);
        // After the follow, the item's getNote reads "1" and the follow label on the page is gone.
        assertEquals("1", adapter(wall).getItems().get(0).getNote());
        assertEquals(View.GONE, row(wall, 0).findViewById(R.id.tvRdwFollow).getVisibility());
    }

    @Test
    public void likingAnotherMembersPostTurnsTheHeartOn() throws Exception {
        ViewPager2 wall = hotWall("912000204", 0);
        tap(row(wall, 0).findViewById(R.id.ivRdwLike));
        settle(500);
        // The like sets the item's getAlias to "1".
        assertEquals("1", adapter(wall).getItems().get(0).getAlias());
    }

    @Test
    public void ownPostsHeartOpensItsLikeList() throws Exception {
        // member 10001 signs in with its phone; its own post in the hot wall
        ViewPager2 wall = hotWall("912000001", 1);
        // On one's own post the heart does not like; it starts HLLikeListActivity with the post's
        // getGender value as dy_id, as the next lines check.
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
        // The download entry shows for one's own post; the report test checks that it is gone for
        // another member's post.
        assertEquals(View.VISIBLE, menu.getDialog().findViewById(R.id.tvDclDownload).getVisibility());
        tap(menu.getDialog().findViewById(R.id.tvDclDeleteDynamic));
        DialogFragment confirm = (DialogFragment) find(main.getSupportFragmentManager(), "hlMessageDeleteDialogFragment");
        tap(confirm.getDialog().findViewById(R.id.tvVddDynamicMessageConfirm));
        settle(500);
        assertNull(find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment"));

        // After the delete, the server's page for this member, asked with "3", "0", "12" as they
        // stand, lists 2 posts.
        assertEquals(2, TestLogin.call(o -> ApiClient.getInstance().fetchDynamicPage(SessionStore.getMemberId(),
                SessionStore.getDecodedPayload(), "3", "0", "12", o)).getJSONArray("list").length());
    }

    @Test
    public void swipeDownClosesTheWall() throws Exception {
        ViewPager2 wall = hotWall("912000207", 0);
        View group = row(wall, 0).findViewById(R.id.clRdwGroup);
        long t = SystemClock.uptimeMillis();
        // A down at y=100 and an up at y=400 100 ms later make a 300-pixel downward swipe, which
        // must close the wall dialog.
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        settle(300);
        assertNull(find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment"));
    }

    @Test
    public void pagingToTheLastSearchedPostLoadsTheNextPageAndAShortPageEndsTheLoading() throws Exception {
        String[] poster = member("912000002");
        // Twelve posts titled with the search word and a number 0 to 11 are published before the
        // searcher signs in, so a search for the word has more matches than one page holds.
        for (int i = 0; i < 12; i++) publish(poster, "翻頁" + i, "2", "0");
        MainScreen.login(server, "912000208");
        main = MainScreen.openMain(null);
        ((TabLayout) main.findViewById(R.id.main_tab)).getTabAt(0).select();
        settle(1000);
        tap(main.findViewById(R.id.ivFdlSearch));
        DialogFragment search = (DialogFragment) find(main.getSupportFragmentManager(), "dataSearchDialogFragmentV2");
        RecyclerView results = search.requireView().findViewById(R.id.rvDdsDataSearch);
        // the recommended posts come under a title row, which the wall pages past
        tap(row(results, 1));
        ViewPager2 wall = (ViewPager2) MainScreen.wall(main);
        // setCurrentItem(0) is tried, and the assertion shows the wall stays on item 1.
        wall.setCurrentItem(0, false);
        row(wall, 0);
        settle(300);
        assertEquals(1, wall.getCurrentItem());
        ((DialogFragment) find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment")).dismiss();
        settle(300);

        EditText input = search.requireView().findViewById(R.id.aetDdsDataSearchInput);
        input.setText("翻頁");
        // Simulates the keyboard's done key, which runs the search for the typed word.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(500);
        // Twelve posts match but ten rows come back, so the first page holds ten.
        assertEquals(10, results.getAdapter().getItemCount());
        tap(row(results, 0));

        wall = (ViewPager2) MainScreen.wall(main);
        // Newest first: the post numbered 11 is item 0 and the one numbered 10 is item 1.
        assertEquals("翻頁11", text(row(wall, 0), R.id.tvRdwDynamicText));
        assertEquals("翻頁10", text(page(wall, 1), R.id.tvRdwDynamicText));
        // Reaching page 9, the last of the first ten, loads the next page; the remaining two bring
        // the count to 12, with the post numbered 0 last.
        page(wall, 9);
        settle(500);
        assertEquals(12, adapter(wall).getItemCount());
        assertEquals("翻頁0", text(page(wall, 11), R.id.tvRdwDynamicText));

        // two of ten came: no more is asked for, though a new match is there now
        publish(poster, "翻頁12", "2", "0");
        page(wall, 10);
        page(wall, 11);
        settle(500);
        assertEquals(12, adapter(wall).getItemCount());
    }

    @Test
    public void lockedVideoPlaysMutedThroughTheSharedPlayerAndAPicturePostShowsItsPicture() throws Exception {
        // Member 10001 publishes a video post (type "1", price "30") before the viewer signs in;
        // followWall follows 10001, so this newest post is row 0.
        publish(member("912000001"), "影片", "1", "30");
        // the newest post of the followed member opens the wall
        ViewPager2 wall = followWall("912000209");
        assertEquals("影片", adapter(wall).getItems().get(0).getJob());
        View page = row(wall, 0);
        TextureView texture = page.findViewById(R.id.tvRdwDynamicVideo);
        assertEquals(View.VISIBLE, texture.getVisibility());
        // At first the texture is visible but fully transparent, with the blurred cover showing
        // over it and the picture view gone.
        assertEquals(0f, texture.getAlpha(), 0f);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivRdwDynamicVideoBlur).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ivRdwDynamicPicture).getVisibility());
        // the texture's surface comes once the screen draws it
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        // The shared VideoPlayerManager player must be loaded with buildVideoUrl of the item's
        // getEducation value; volume 0 with playWhenReady true means muted playback was started.
        Player player = VideoPlayerManager.getInstance().getPlayer();
        assertEquals(ApiConfig.getInstance().buildVideoUrl(adapter(wall).getItems().get(0).getEducation()),
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(0f, player.getVolume(), 0f);
        assertTrue(player.getPlayWhenReady());

        // The last item of the follow wall is the older picture post, paged to without animation.
        int p = adapter(wall).getItemCount() - 1;
        assertEquals("海邊的日落", adapter(wall).getItems().get(p).getJob());
        View picturePage = page(wall, p);
        View picture = picturePage.findViewById(R.id.ivRdwDynamicPicture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(View.GONE, picturePage.findViewById(R.id.tvRdwDynamicVideo).getVisibility());
        // Glide keeps its request in the view tag under glide_custom_view_target_tag; the
        // request's private model field is read by reflection to compare with buildImageUrl of
        // getEducation.
        Object request = picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(ApiConfig.getInstance().buildImageUrl(adapter(wall).getItems().get(p).getEducation()),
                ReflectionHelpers.getField(request, "model"));
    }

    @Test
    public void ownPostsTextIsEditedFromTheMenuSavedAndShownOnTheWall() throws Exception {
        ViewPager2 wall = hotWall("912000001", 1);
        // The id is kept because the edited post is looked up again by id after the wall reloads.
        String id = adapter(wall).getItems().get(1).getGender();
        View page = row(wall, 1);
        tap(page.findViewById(R.id.ivRdwMenu));
        DialogFragment menu = (DialogFragment) find(main.getSupportFragmentManager(), "hlControlListDialogFragment");
        tap(menu.getDialog().findViewById(R.id.tvDclModifyText));
        // The edit box sits on the wall page itself, not in a dialog, and starts with the post's
        // current getJob text.
        EditText box = page.findViewById(R.id.etRdwModifyDynamicText);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(adapter(wall).getItems().get(1).getJob(), box.getText().toString());
        box.setText("改過的文字");
        tap(page.findViewById(R.id.tvRdwModifyConfirm));
        settle(500);
        // the wall closes and the hot posts load again
        assertNull(find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment"));

        // Reopens the wall from hot grid cell 0 and finds the edited post through indexOf, since
        // its position after the reload is not fixed.
        RecyclerView grid = row(main.findViewById(R.id.rvFdhDynamicHot), 0).findViewById(R.id.rvRdhbDynamicHotBody);
        tap(row(grid, 0));
        wall = (ViewPager2) MainScreen.wall(main);
        assertEquals("改過的文字", text(page(wall, indexOf(wall, id)), R.id.tvRdwDynamicText));
    }

    @Test
    public void downloadAsksForStorageRefusalShowsTheNoticeAndOnceAllowedTheFileIsSaved() throws Exception {
        // a seeded post, whose picture the server holds
        ViewPager2 wall = hotWall("912000001", 0);
        int i = 0;
        while (!"海邊的日落".equals(adapter(wall).getItems().get(i).getJob())) i++;
        tap(page(wall, i).findViewById(R.id.ivRdwMenu));
        DialogFragment menu = (DialogFragment) find(main.getSupportFragmentManager(), "hlControlListDialogFragment");
        tap(menu.getDialog().findViewById(R.id.tvDclDownload));
        // Robolectric records the request; its result is then fed back by hand with both entries
        // denied, after which an AlertDialog notice must be showing.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle(100);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof AlertDialog && notice.isShowing());
        notice.dismiss();

        Thread.sleep(1000); // past the menu icon's one-second click throttle
        // Granted at the application level, so the second download tap proceeds without a request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(row(wall, i).findViewById(R.id.ivRdwMenu));
        menu = (DialogFragment) find(main.getSupportFragmentManager(), "hlControlListDialogFragment");
        tap(menu.getDialog().findViewById(R.id.tvDclDownload));
        // The saved file is expected in a folder named smeeth under the public Downloads
        // directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "smeeth");
        // Polls for up to 5 s, settling the main looper each round, because the download completes
        // asynchronously; on timeout saved may be null or empty and the assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while ((dir.listFiles() == null || dir.listFiles().length == 0) && System.currentTimeMillis() < end) {
            settle(100);
        }
        File[] saved = dir.listFiles();
        // Exactly one file, with a .jpg name and non-empty content.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void anotherMembersPostIsReportedWithAWrittenReasonAndCancelClosesTheMenu() throws Exception {
        ViewPager2 wall = hotWall("912000210", 0);
        int i = -1;
        // Unlike the other scans, this one keeps the last matching index rather than the first.
        for (int k = 0; k < adapter(wall).getItemCount(); k++) {
            if ("海邊的日落".equals(adapter(wall).getItems().get(k).getJob())) i = k;
        }
        View page = page(wall, i);
        tap(page.findViewById(R.id.ivRdwMenu));
        DialogFragment menu = (DialogFragment) find(main.getSupportFragmentManager(), "hlControlListDialogFragment");
        // Another member's post gets no download entry in the menu.
        assertEquals(View.GONE, menu.getDialog().findViewById(R.id.tvDclDownload).getVisibility());
        tap(menu.getDialog().findViewById(R.id.tvDclCancel));
        assertNull(find(main.getSupportFragmentManager(), "hlControlListDialogFragment"));

        Thread.sleep(1000); // past the menu icon's one-second click throttle
        tap(page.findViewById(R.id.ivRdwMenu));
        menu = (DialogFragment) find(main.getSupportFragmentManager(), "hlControlListDialogFragment");
        tap(menu.getDialog().findViewById(R.id.tvDclReport));
        DialogFragment reasons = (DialogFragment) find(main.getSupportFragmentManager(), "hlMessageDeleteDialogFragment");
        assertEquals(View.VISIBLE, reasons.getDialog().findViewById(R.id.iDciReportList).getVisibility());
        tap(reasons.getDialog().findViewById(R.id.tvVrlReportListConfirm));
        // Confirming before picking a reason leaves the reasons dialog open.
        assertNotNull("closed without a reason", find(main.getSupportFragmentManager(), "hlMessageDeleteDialogFragment"));
        // Choosing the "else" radio opens hlReportReasonDialogFragment for a typed reason; settle
        // lets it show.
        reasons.getDialog().findViewById(R.id.rbVrlReportElse).performClick();
        settle(300);
        DialogFragment written = (DialogFragment) find(main.getSupportFragmentManager(), "hlReportReasonDialogFragment");
        // Confirming with empty text shows the required-text hint and keeps the dialog open.
        tap(written.getDialog().findViewById(R.id.tvDrr_ReportListConfirm));
        assertEquals(View.VISIBLE, written.getDialog().findViewById(R.id.tvDrr_RequiredText).getVisibility());
        ((EditText) written.getDialog().findViewById(R.id.etDrr_ReportReasonText)).setText("盜用照片");
        Thread.sleep(1000); // past the confirm's one-second click throttle
        tap(written.getDialog().findViewById(R.id.tvDrr_ReportListConfirm));
        // One confirm with text closes the reason, reasons and menu dialogs, while the wall stays
        // open.
        assertNull(find(main.getSupportFragmentManager(), "hlReportReasonDialogFragment"));
        assertNull(find(main.getSupportFragmentManager(), "hlMessageDeleteDialogFragment"));
        assertNull(find(main.getSupportFragmentManager(), "hlControlListDialogFragment"));
        assertNotNull(find(main.getSupportFragmentManager(), "HLDynamicWallDialogFragment"));
    }

    @Test
    public void tutorialClosesOnASwipeDownAndIsRememberedAsSeen() throws Exception {
        HLTutorialActivity tutorial = Robolectric.buildActivity(HLTutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.vp_tutorial);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        settle(300);
        assertEquals(1, pager.getAdapter().getCount());
        View area = pager.findViewById(R.id.rl_rv_tutorial_p2_vp_parent);
        long t = SystemClock.uptimeMillis();
        // A 300-pixel downward swipe in the page area finishes the activity and stores "1" under
        // Finger_Slide_Close in LocalStorage.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(tutorial.isFinishing());
        assertEquals("1", LocalStorage.getInstance(tutorial).getString("Finger_Slide_Close"));
    }

    @Test
    public void expiredPostNoticeStaysOnAShortSwipeAndClosesOnASwipeDown() throws Exception {
        // A plain AppCompatActivity hosts the dialog, so no sign-in or main screen is needed.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new DynamicExpiredDialogFragment()
                .show(host.getSupportFragmentManager(), "hlDynamicExpiredDialogFragment");
        settle(100);
        DialogFragment expired = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("hlDynamicExpiredDialogFragment");
        View group = expired.getDialog().findViewById(R.id.clDdeGroup);
        long t = SystemClock.uptimeMillis();
        // A 100-pixel downward swipe leaves the notice up, while the later 300-pixel one closes
        // it, so the closing distance lies between those two.
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
        settle(100);
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("hlDynamicExpiredDialogFragment"));
        group.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 100, 100, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 400, 0));
        settle(100);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("hlDynamicExpiredDialogFragment"));
    }
}
