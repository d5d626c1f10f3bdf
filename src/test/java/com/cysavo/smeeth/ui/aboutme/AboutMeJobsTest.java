/*
 * Robolectric tests of HLMainActivity's about-me tab against an AboutMeServer that is created
 * before and stopped after every test. Each test signs a member in through the server and builds
 * the main activity; openAboutMe then turns the main pager to item 4 and waits until the profile
 * id is shown. Taps go through click, which advances the main looper 1.1 s so throttled handlers
 * fire, while shown and until poll for fragments and text. Server data is changed or read back
 * with the static api helper and ApiClient. The tests cover profile edits, image uploads through
 * the crop flow, the post, purchase and chat-unlock wall modes, and both income screens.
 */
package com.cysavo.smeeth.ui.aboutme;

import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.api;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.settle;
import static com.cysavo.smeeth.ui.aboutme.AboutMeServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.HLMainActivity;
import com.cysavo.smeeth.ui.IncomeDialogFragment;
import com.cysavo.smeeth.ui.IncomeFragment;
import com.cysavo.smeeth.ui.activity.HLPayStoreActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.DynamicWallDialogFragment;
import com.cysavo.smeeth.ui.dialog.EditIntroductionDialogFragment;
import com.cysavo.smeeth.ui.dialog.ModifyNicknameDialog;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** The about-me tab (HLMainActivity tab 4) against stubs/server: profile, edits, images, tabs, income. */
@RunWith(RobolectricTestRunner.class)
public class AboutMeJobsTest {

    private AboutMeServer server;

    @Before
    public void start() throws Exception {
        server = new AboutMeServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in, starts the main screen and turns to tab 4; returns the tab's page once the profile is in. */
    static View openAboutMe(HLMainActivity main) throws Exception {
        // settle lets the activity's start-up work run before paging; item 4 is the about-me page,
        // whose root cl_myself_view must then exist.
        settle();
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(4);
        View page = main.findViewById(R.id.cl_myself_view);
        assertNotNull(page);
        TextView id = page.findViewById(R.id.tv_aboutme_id);
        // A non-empty id is taken as the sign that the profile reply has been bound; the other
        // fields may still be pending.
        until(() -> id.getText().length() > 0);
        return page;
    }

    static <T extends Fragment> T shown(FragmentActivity host, Class<T> type) throws InterruptedException {
        // Polls with until until a fragment of the class is attached to the activity, then looks
        // it up again to return it; how long it waits is decided by until.
        until(() -> find(host, type) != null);
        return find(host, type);
    }

    private static <T extends Fragment> T find(FragmentActivity host, Class<T> type) {
        // Returns the first fragment in the list that is an instance of type, subclasses included,
        // or null; only the activity's own fragment manager is searched, not child managers.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static View click(View v) throws InterruptedException {
        // Fails the test if the view has no click listener, since performClick then returns false.
        assertTrue(v.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // past RxBinding's throttle
        return v;
    }

    private HLMainActivity main() {
        // Each call builds a new activity and runs it through setup (create, start, resume).
        return Robolectric.buildActivity(HLMainActivity.class).setup().get();
    }

    @Test
    public void tabFourShowsTheProfile() throws Exception {
        server.login("912000001"); // seeded member 10001: VIP, two fans, one follow, two posts
        View page = openAboutMe(main());
        // The nickname is awaited on its own, because openAboutMe only waits for the id.
        until(() -> "小雨".equals(((TextView) page.findViewById(R.id.tv_aboutme_nickname)).getText().toString()));
        assertEquals("sm10001", ((TextView) page.findViewById(R.id.tv_aboutme_id)).getText().toString());
        assertEquals("2", ((TextView) page.findViewById(R.id.tv_aboutme_fans_count)).getText().toString());
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_aboutme_follow_count)).getText().toString());
        assertEquals("800", ((TextView) page.findViewById(R.id.tv_aboutme_diamond_count)).getText().toString());
        assertEquals("100", SessionStore.getAvatarUrl()); // the message price
        assertEquals("1", SessionStore.getVipLevel());
    }

    @Test
    public void pullToRefreshReloadsTheProfile() throws Exception {
        String mid = server.login("912000001");
        View page = openAboutMe(main());
        // The introduction is changed on the server after the page has loaded, so only a reload
        // can show the new text; "2" and the empty strings are passed as they stand.
        api(cb -> ApiClient.getInstance().updateMemberProfile(mid, "2", "", "新的簡介", "", "", "",
                SessionStore.getDecodedPayload(), cb));
        SwipeRefreshLayout refresh = page.findViewById(R.id.mSwipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so it is read by
        // reflection and called directly; a rename of that field in the library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TextView intro = page.findViewById(R.id.tv_aboutme_info);
        until(() -> "新的簡介".equals(intro.getText().toString()));
    }

    @Test
    public void editNicknameSavesAndReloads() throws Exception {
        server.login("912000001");
        HLMainActivity main = main();
        View page = openAboutMe(main);
        click(page.findViewById(R.id.iv_aboutme_name_edit));
        Dialog dialog = shown(main, ModifyNicknameDialog.class).getDialog();
        ((EditText) dialog.findViewById(R.id.etDmnNicknameInput)).setText("小雨滴");
        // Finish saves the nickname, and the page must then show it after reloading.
        click(dialog.findViewById(R.id.tvDmnModifyFinish));
        TextView nickname = page.findViewById(R.id.tv_aboutme_nickname);
        until(() -> "小雨滴".equals(nickname.getText().toString()));
    }

    @Test
    public void editIntroductionSavesAndReloads() throws Exception {
        server.login("912000001");
        HLMainActivity main = main();
        View page = openAboutMe(main);
        click(page.findViewById(R.id.tv_aboutme_info));
        Dialog dialog = shown(main, EditIntroductionDialogFragment.class).getDialog();
        ((EditText) dialog.findViewById(R.id.etDeiIntroductionInputText)).setText("週末去爬山");
        click(dialog.findViewById(R.id.tvDeiIntroductionInputFinish));
        TextView intro = page.findViewById(R.id.tv_aboutme_info);
        until(() -> "週末去爬山".equals(intro.getText().toString()));
    }

    @Test
    public void tappingTheIdCopiesIt() throws Exception {
        server.login("912000001");
        HLMainActivity main = main();
        View page = openAboutMe(main);
        click(page.findViewById(R.id.tv_aboutme_id));
        // The id tap places the shown id text on the system clipboard as the first item of the
        // primary clip.
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sm10001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        String mid = server.login("912000001");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Camera and storage permissions are granted before any tap, so no permission request
        // comes between the tap and the chooser.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HLMainActivity main = main();
        View page = openAboutMe(main);
        click(page.findViewById(R.id.iv_aboutme_face));
        // The face tap shows a PopupWindow chooser, taken as the latest popup; its tvVsu_File
        // entry starts an ACTION_GET_CONTENT pick.
        PopupWindow chooser = app.getLatestPopupWindow();
        assertTrue(chooser.isShowing());
        click(chooser.getContentView().findViewById(R.id.tvVsu_File));

        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = File.createTempFile("face", ".jpg");
        // A real 40x30 JPEG is written, because the crop screen decodes the picked file.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Feeds back the pick as if the picker returned this file's Uri, which makes the activity
        // start UCropActivity next.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // UCropActivity runs under Robolectric; menu item 1 is its crop action, and the result
        // code and intent it sets are passed back to main.
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup();
        shadowOf(cropper.get()).clickMenuItem(1); // the crop action
        shadowOf(main).receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());

        // The newest dialog is the upload preview; its edit_upload view starts the upload.
        Dialog preview = ShadowDialog.getLatestDialog();
        click(preview.findViewById(R.id.edit_upload));
        // Success is accepted either as plain toast text or as the custom notice toast that
        // lastNoticeIs reads.
        until(() -> main.getString(R.string.uploadSuccess).equals(ShadowToast.getTextOfLatestToast())
                || lastNoticeIs(main, R.string.uploadSuccess));
        JSONObject info = api(cb -> ApiClient.getInstance().getMemberInfo(mid, mid, SessionStore.getDecodedPayload(), cb));
        // The stored face URL must start with the server's base URL, showing the upload went to
        // this server.
        assertTrue(info.getString("m_faceURL").startsWith(server.server.getBaseUrl()));
    }

    @Test
    public void coverFromTheCameraIsCroppedAndUploaded() throws Exception {
        String mid = server.login("912000001");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HLMainActivity main = main();
        View page = openAboutMe(main);
        click(page.findViewById(R.id.iv_aboutme_cover));
        click(app.getLatestPopupWindow().getContentView().findViewById(R.id.tvVsu_Lens));

        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent carries EXTRA_OUTPUT; the test writes a 64x48 JPEG to that Uri itself
        // before returning RESULT_OK with no data.
        Uri target = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(target)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null); // the camera wrote EXTRA_OUTPUT

        Intent crop = shadowOf(main).getNextStartedActivity();
        // The cover crop asks for an aspect ratio whose X part is 16.
        assertEquals(16f, crop.getFloatExtra(com.yalantis.ucrop.UCrop.EXTRA_ASPECT_RATIO_X, 0), 0f);
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup();
        shadowOf(cropper.get()).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper.get()).getResultIntent());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.edit_upload));
        until(() -> main.getString(R.string.uploadSuccess).equals(ShadowToast.getTextOfLatestToast())
                || lastNoticeIs(main, R.string.uploadSuccess));
        JSONObject info = api(cb -> ApiClient.getInstance().getMemberInfo(mid, mid, SessionStore.getDecodedPayload(), cb));
        assertTrue(info.getString("m_coverURL").startsWith(server.server.getBaseUrl()));
    }

    private static boolean lastNoticeIs(Activity host, int text) {
        // Custom notice toasts carry their text in tvVtn_NoticeText; the result is false when
        // there is no toast, no custom view or no such text view.
        View toastView = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        TextView t = toastView == null ? null : toastView.findViewById(R.id.tvVtn_NoticeText);
        return t != null && host.getString(text).contentEquals(t.getText());
    }

    @Test
    public void postAndPurchaseTabsOpenTheWallInTheirModes() throws Exception {
        String mid = server.login("912000001");
        // 10001 buys 10002's paid post, so the purchases tab has a group
        JSONObject others = api(cb -> ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(),
                "10002", "0", "10", cb));
        String dyId = others.getJSONArray("list").getJSONObject(0).getString("dy_id");
        api(cb -> ApiClient.getInstance().unlockDynamic(mid, SessionStore.getDecodedPayload(), dyId,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String body) {
                        cb.onSuccess(body);
                    }

                    @Override
                    public void onError(String code, String msg) {
                        cb.onError(code, msg);
                    }
                }));
        HLMainActivity main = main();
        View page = openAboutMe(main);

        RecyclerView posts = page.findViewById(R.id.rl_aboutme_dynamic);
        until(() -> posts.getAdapter() != null && posts.getChildCount() > 0);
        // Tapping the first post picture opens the wall, which must carry fromWherePage "4".
        click(posts.getChildAt(0).findViewById(R.id.ivIap_ItemAboutMePosts));
        DynamicWallDialogFragment wall = shown(main, DynamicWallDialogFragment.class);
        assertEquals("4", wall.getArguments().getString("fromWherePage"));
        // one's own post: neither a follow nor an unlock label
        View own = wallPage(wall);
        assertEquals(View.GONE, own.findViewById(R.id.tvRdwFollow).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.tvRdwUnlock).getVisibility());
        wall.dismiss();
        settle();

        ((ViewPager) page.findViewById(R.id.aboutme_viewpager)).setCurrentItem(1);
        RecyclerView bought = page.findViewById(R.id.rl_aboutme_buy);
        until(() -> bought.getAdapter() != null && bought.getChildCount() > 0);
        assertEquals("阿哲", ((TextView) bought.getChildAt(0).findViewById(R.id.tv_buy_name)).getText().toString());
        Thread.sleep(1000); // the grids share one 1 s tap throttle, on real time
        click(bought.getChildAt(0).findViewById(R.id.iv_buy_pic));
        // Polls for the wall and its mode together, because find returns the first wall in the
        // fragment list.
        until(() -> find(main, DynamicWallDialogFragment.class) != null
                && "5".equals(find(main, DynamicWallDialogFragment.class).getArguments().getString("fromWherePage")));
        // a bought post: no unlock label and no date
        View boughtPost = wallPage(find(main, DynamicWallDialogFragment.class));
        assertEquals(View.GONE, boughtPost.findViewById(R.id.tvRdwUnlock).getVisibility());
        assertEquals(View.GONE, boughtPost.findViewById(R.id.tvRdwDate).getVisibility());
    }

    /** The shown page of a wall. */
    private static View wallPage(DynamicWallDialogFragment wall) {
        // Reads the current page through MainScreen.row on the dialog's ViewPager2.
        androidx.viewpager2.widget.ViewPager2 pager = wall.getDialog().findViewById(R.id.vpDdwDynamicInfo);
        return com.cysavo.smeeth.ui.MainScreen.row(pager, pager.getCurrentItem());
    }

    @Test
    public void chatUnlockTabOpensTheWallInItsMode() throws Exception {
        String sender = server.login("912000002"); // 10002 sends 10001 a paid picture
        // The chat picture needs a file on disk; three bytes are written to it.
        File picture = File.createTempFile("chat", ".jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        java.util.concurrent.atomic.AtomicReference<String> sent = new java.util.concurrent.atomic.AtomicReference<>();
        ChatroomUploader uploader = new ChatroomUploader();
        uploader.setCallback(new ChatroomUploader.ChatroomUploadCallback() {
            @Override
            public void onSuccess(String json) {
                sent.set(json);
            }

            @Override
            public void onFailure(String json) {
                sent.set(json);
            }
        });
        // upload is called on the test thread and sent is read right after, so the callback must
        // have run before upload returns; otherwise sent.get() is null and the parse fails.
        uploader.upload(picture.getPath(), SessionStore.getDecodedPayload(), sender, "", "2", "30", "10001", "");
        // The message's cr_id comes from returnData.msg_list in the upload reply.
        String crId = new JSONObject(sent.get()).getJSONObject("returnData").getJSONObject("msg_list").getString("cr_id");
        // Signs in as the receiver, so the unlock below is made by 10001 on the sender's message.
        String mid = server.login("912000001");
        api(cb -> ApiClient.getInstance().unlockChatFile(mid, sender, crId, SessionStore.getDecodedPayload(),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String body) {
                        cb.onSuccess(body);
                    }

                    @Override
                    public void onError(String code, String msg) {
                        cb.onError(code, msg);
                    }
                }));
        HLMainActivity main = main();
        View page = openAboutMe(main);
        ((ViewPager) page.findViewById(R.id.aboutme_viewpager)).setCurrentItem(2);
        RecyclerView unlocked = page.findViewById(R.id.rl_aboutme_chat);
        until(() -> unlocked.getAdapter() != null && unlocked.getChildCount() > 0);
        assertEquals("阿哲", ((TextView) unlocked.getChildAt(0).findViewById(R.id.tv_chat_name)).getText().toString());
        click(unlocked.getChildAt(0).findViewById(R.id.iv_chat_pic));
        assertEquals("6", shown(main, DynamicWallDialogFragment.class).getArguments().getString("fromWherePage"));
    }

    @Test
    public void buyOpensTheStore() throws Exception {
        server.login("912000001");
        HLMainActivity main = main();
        View page = openAboutMe(main);
        // The buy area starts HLPayStoreActivity.
        click(page.findViewById(R.id.ll_aboutme_buy));
        assertEquals(HLPayStoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipIncomeIsTheWebPageWithItsBridge() throws Exception {
        server.login("912000001");
        HLMainActivity main = main();
        View page = openAboutMe(main);
        // For this VIP member the income button opens IncomeFragment, whose WebView is found by
        // walking the dialog's view tree.
        click(page.findViewById(R.id.rl_income_btn));
        IncomeFragment income = shown(main, IncomeFragment.class);
        WebView web = findWebView(income.getDialog().getWindow().getDecorView());
        assertNotNull(web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.server.getBaseUrl()));
        // The loaded URL must start at the server base and carry a fixed uid query value with a
        // token after it.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("?uid=MTAwMDE=&token="));

        income.About("10002"); // wx.About(id) from the page
        // settle runs the work posted by About, so the profile dialog is attached before it is
        // looked up.
        settle();
        assertNotNull(find(main, AboutItDialogFragment.class));
        income.Chat(); // wx.Chat(): back to the chat tab
        settle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    /**
     * Depth-first search of the view tree; returns the first WebView met, or null when there is
     * none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void incomeBelowVipShowsTheAmount() throws Exception {
        server.login("911900001"); // a new member: VIP level 0
        HLMainActivity main = main();
        View page = openAboutMe(main);
        click(page.findViewById(R.id.rl_income_btn));
        // Below VIP the same button opens IncomeDialogFragment instead, and the new member's
        // amount reads "0".
        DialogFragment income = shown(main, IncomeDialogFragment.class);
        assertEquals("0", ((TextView) income.getDialog().findViewById(R.id.tv_income_amount)).getText().toString());
    }
}
