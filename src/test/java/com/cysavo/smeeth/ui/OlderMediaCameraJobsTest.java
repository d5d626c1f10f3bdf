/*
 * Opens the older buy and chat media pagers and the camera and image-pick upload screens with
 * Robolectric, giving them extras by hand, and checks their effects through the stub server's API.
 * Each test gets a new stub server, named by the config URL property, and the app is granted
 * camera, audio and storage permissions first. waitFor advances the main looper in 20 ms steps,
 * with short real sleeps, until a condition holds or 15 s of wall time pass. Upload tests log in,
 * act on the screen, then read the newest post or the last chat message back with ApiClient to
 * confirm what was stored. Pager tests install a MediaPlayer create listener first, so every
 * player starts out prepared.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.TestLogin.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.data.buy.media.BuyMediaItem;
import com.cysavo.smeeth.data.chat.media.ChatMediaItem;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;
import com.cysavo.smeeth.ui.AboutmeDialog.HLMyselfBuyActivity;
import com.cysavo.smeeth.ui.AboutmeDialog.HLMyselfChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Jobs of the older media pagers and camera screens, started with the extras their old openers
 * pass, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderMediaCameraJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // ApiConfig resolves its URLs from this property, so setting it before any screen opens
        // sends every call to the stub server.
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // All four permissions are granted up front; the settings test denies three of them again
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    // ---------------------------------------------------------------- helpers

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is in wall time, so it bounds slow background uploads as well as looper
        // work.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // while a success on the last round passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Config, then a phone login, as the old login leaves the session. */
    private String login(String phone) throws Exception {
        JSONObject m = com.cysavo.smeeth.TestLogin.login(server, phone);
        // VIP level is reset to "0" after every login, including a second login within one test.
        SessionStore.setVipLevel("0");
        return m.getString("m_id");
    }

    private static File picture() throws Exception {
        // Four arbitrary bytes in a temporary file are enough to give the uploader a path to send.
        File f = File.createTempFile("pic", ".jpg");
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
        return f;
    }

    private static JSONObject newestPost(String mid) throws Exception {
        // Returns element 0 of the member's post list, which the tests take as the newest post.
        return call(r -> ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(), mid, "0",
                "10", r)).getJSONArray("list").getJSONObject(0);
    }

    private static JSONObject lastMessage(String mid, String other) throws Exception {
        // Takes the last message of the last group: with three groups whose last holds two
        // messages, that is groups[2].msg_list[1].
        JSONObject history = call(r -> ApiClient.getInstance().fetchReplies(mid, other, "0", "10",
                SessionStore.getDecodedPayload(), r));
        JSONArray groups = history.getJSONArray("list");
        JSONArray msgs = groups.getJSONObject(groups.length() - 1).getJSONArray("msg_list");
        return msgs.getJSONObject(msgs.length() - 1);
    }

    /** Shutter, then the title step's confirm; answers the price dialog with the publish button. */
    private static void captureAndSend(Activity a, String title) throws InterruptedException {
        View shutter = a.findViewById(R.id.btn_camera_take_picture);
        // Each round clicks the shutter again until it is enabled and the title step's confirm is
        // visible, so an early click on a not yet ready camera is simply retried.
        waitFor(() -> shutter.isEnabled() && shutter.performClick()
                && a.findViewById(R.id.ll_camera_after_stp2_confirm).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.et_camera_content)).setText(title);
        assertTrue(a.findViewById(R.id.ll_camera_after_stp2_confirm).performClick());
        // Idling lets the confirm's posted work show the price dialog, which is then read as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog price = (AlertDialog) ShadowDialog.getLatestDialog();
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // ---------------------------------------------------------------- media pagers

    /** The gpuimage stand-in hands over a bare player; here each new one is a prepared 1 s media. */
    static void preparedPlayers() {
        // Each new MediaPlayer gets a media source of 1000 ms with no preparation delay and is put
        // straight into the PREPARED state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            DataSource media = DataSource.toDataSource("stub-media");
            ShadowMediaPlayer.addMediaInfo(media, new ShadowMediaPlayer.MediaInfo(1000, 0));
            try {
                shadow.setDataSource(media);
            } catch (java.io.IOException e) {
                // setDataSource declares IOException; it is turned into an AssertionError because
                // the lambda cannot throw it.
                throw new AssertionError(e);
            }
            shadow.setState(ShadowMediaPlayer.State.PREPARED);
        });
    }

    /** The pager's page whose label reads label (pages are labelled when bound). */
    private static View page(ViewPager pager, String label) {
        // Only pages the pager currently holds as children are searched; labels such as "2/2" are
        // set when a page is bound.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (label.equals(((TextView) p.findViewById(R.id.tv_page)).getText().toString())) return p;
        }
        throw new AssertionError("no page " + label);
    }

    @Test
    public void buyPagerPlaysTheSelectedVideoAndPagesOn() throws Exception {
        preparedPlayers();
        login("911400001");
        ArrayList<BuyMediaItem> items = new ArrayList<>();
        items.add(new BuyMediaItem("2", "pic1", "甲", "第一張"));
        items.add(new BuyMediaItem("1", "vid1", "乙", ""));
        // Position 1 opens on the second item, the video, whose page is labelled "2/2".
        Intent intent = new Intent().putExtra("arrayList", items).putExtra("faceurl", "")
                .putExtra("position", 1);
        Activity a = Robolectric.buildActivity(HLMyselfBuyActivity.class, intent).setup().get();
        ViewPager pager = a.findViewById(R.id.vp_buy);
        View page = page(pager, "2/2");
        View video = page.findViewById(R.id.vv_video);
        // The video item has an empty title, so its title view is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.tv_title).getVisibility());
        // Waits until the video view's background has been cleared.
        waitFor(() -> video.getBackground() == null);

        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        View first = page(pager, "1/2");
        // Paging back shows the picture item's title and picture view.
        assertEquals("第一張", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_pic).getVisibility());
    }

    @Test
    public void chatPagerPlaysTheFileAsItsOwnAddress() throws Exception {
        preparedPlayers();
        ArrayList<ChatMediaItem> items = new ArrayList<>();
        // The item's media address is a URL on the stub server.
        items.add(new ChatMediaItem("1", server.getBaseUrl() + "/upload/x.mp4", "甲", "說明"));
        Activity a = Robolectric.buildActivity(HLMyselfChatActivity.class,
                new Intent().putExtra("arrayList", items)).setup().get();
        View page = ((ViewPager) a.findViewById(R.id.vp_buy)).getChildAt(0);
        assertEquals("甲", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        View video = page.findViewById(R.id.vv_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        waitFor(() -> video.getBackground() == null);
    }

    // ---------------------------------------------------------------- camera screens

    @Test
    public void cameraPictureIsPublishedAsAPost() throws Exception {
        String mid = login("911400011");
        Activity a = Robolectric.buildActivity(HLFileUpLoadActivity.class).setup().get();
        captureAndSend(a, "拍的照片");
        TextView banner = a.findViewById(R.id.tv_camera_download_complete);
        // The banner's text changing to the success message marks the end of the upload.
        waitFor(() -> "上傳成功".equals(banner.getText().toString()));
        JSONObject post = newestPost(mid);
        assertEquals("拍的照片", post.getString("dy_title"));
    }

    @Test
    public void settingsReturnRechecksPermissionsWhateverItsResult() throws Exception {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Application app = RuntimeEnvironment.getApplication();
        // With the permissions denied, the camera stays in its initial back-facing state.
        shadowOf(app).denyPermissions(perms);
        HLFileUpLoadActivity a = Robolectric.buildActivity(HLFileUpLoadActivity.class).setup().get();
        org.wysaid.view.CameraGLSurfaceView camera = a.findViewById(R.id.myGLSurfaceView);
        assertTrue(camera.isCameraBackForward());

        shadowOf(app).grantPermissions(perms);
        // Request code 16061 with RESULT_CANCELED still rechecks the now granted permissions,
        // which flips the camera facing and keeps the activity open.
        a.onActivityResult(16061, Activity.RESULT_CANCELED, null);
        assertTrue(!camera.isCameraBackForward());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void chatRoomCameraPictureGoesToThePublisher() throws Exception {
        String owner = login("911400021");
        File pic = picture();
        // The owner publishes a post first so there is a dy_id for the chat upload to reference.
        new DynamicUploader().upload(pic.getPath(), pic.getPath(), SessionStore.getDecodedPayload(), owner, "貼文",
                "2", "0", "ALL");
        String dyId = newestPost(owner).getString("dy_id");
        // Logging in again replaces the session, so the upload below is sent as the viewer.
        String viewer = login("911400022");

        Intent intent = new Intent().putExtra("m_id", viewer).putExtra("m_r_id", owner).putExtra("dy_id", dyId);
        Activity a = Robolectric.buildActivity(HLFileUpLoadChatRoomActivity.class, intent).setup().get();
        captureAndSend(a, "給你");
        TextView banner = a.findViewById(R.id.tv_camera_download_complete);
        waitFor(() -> "上傳成功".equals(banner.getText().toString()));
        JSONObject m = lastMessage(viewer, owner);
        assertEquals("給你", m.getString("cr_msg"));
        // The stored message carries both the typed title and the post id passed as extras.
        assertEquals(dyId, m.getString("cr_dy_id"));
    }

    @Test
    public void pickedImageIsSentToThePublisher() throws Exception {
        String owner = login("911400031");
        File pic = picture();
        new DynamicUploader().upload(pic.getPath(), pic.getPath(), SessionStore.getDecodedPayload(), owner, "貼文",
                "2", "0", "ALL");
        String dyId = newestPost(owner).getString("dy_id");
        String viewer = login("911400032");

        Intent intent = new Intent().putExtra("m_r_id", owner).putExtra("dy_id", dyId);
        Activity a = Robolectric.buildActivity(HLChatRoomUploadImageActivity.class, intent).setup().get();
        // The screen starts a chooser as soon as it is created.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returning a file URI as the pick result starts the upload, after which the activity
        // finishes.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        waitFor(a::isFinishing);
        assertEquals("上傳成功", ShadowToast.getTextOfLatestToast());
        assertEquals(dyId, lastMessage(viewer, owner).getString("cr_dy_id"));
    }

    @Test
    public void cancelledPickSendsNothing() throws Exception {
        Activity a = Robolectric.buildActivity(HLChatRoomUploadImageActivity.class,
                new Intent().putExtra("m_r_id", "1").putExtra("dy_id", "2")).setup().get();
        // A cancelled pick finishes the activity right away, and no toast is shown because nothing
        // was sent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
