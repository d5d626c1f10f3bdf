/*
 * Drives the file picker screen through Robolectric: each test opens HLFileUploadActivity with
 * intent extras, answers the picker it starts with a content Uri served by PickedFiles, then
 * presses release and checks the toast, the activity result and what the server now holds, through
 * roomMessages or fetchMemberDynamics. setUp starts UploadTestSupport and then registers the
 * provider, so both exist before any screen opens, and tearDown stops the support after each test.
 * Picked files are real files written into the app cache folder. The provider resolves each Uri to
 * one of those files by its last path segment, so the name, type and size the screen sees come
 * from that file.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.UploadTestSupport.crop;
import static com.cysavo.smeeth.ui.UploadTestSupport.idle;
import static com.cysavo.smeeth.ui.UploadTestSupport.roomMessages;
import static com.cysavo.smeeth.ui.UploadTestSupport.toastText;
import static com.cysavo.smeeth.ui.UploadTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.activity.HLFileUploadActivity;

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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The file picker screen, opened as HLMainActivity ({fromWhere "2", use_file}), the chat room
 * ({"1", use_file, m_r_id}) and the post wall ({"1", use_file, m_r_id, dy_id}) open it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadJobsTest {

    /** What the system picker hands back: content Uris with a type, a size and a file path. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Must match the authority that setUp registers and that picked() builds its Uris with;
         * otherwise the screen cannot resolve the Uri it is handed.
         */
        static final String AUTHORITY = "picked.files";

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes only from the name: a name ending in .mp4 gives video/mp4, and every
            // other name, including photo.jpg, gives image/jpeg.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns a single row with the display name, the size and the file path (the DATA
            // column). The columns are filled no matter what projection the caller asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                    MediaStore.MediaColumns.DATA});
            // The size is the file's current length, so a file made by picked("clip.mp4", 2048)
            // reports 2048 here.
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length(), file(uri).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opened read-only, whatever mode the caller passes.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // No writes go through this provider: insert gives no Uri, and delete and update
            // report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The tag the screen gives its price dialog fragment; the tests look the fragment up by this
     * tag to reach its slider and release button.
     */
    private static final String DIALOG = "hlFileUpLoadMoneyDialogFragment";

    private final UploadTestSupport support = new UploadTestSupport();

    @Before
    public void setUp() throws Exception {
        support.start();
        // Registered for each test after support.start(), so the authority resolves once a test
        // opens the screen.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private static HLFileUploadActivity open(String... extras) {
        // Both storage permissions are granted before the screen is built, so it goes straight to
        // the picker. The refusal test builds the screen itself to avoid this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HLFileUploadActivity.class);
        // Extras come in key/value pairs. An odd count throws ArrayIndexOutOfBoundsException when
        // extras[i + 1] is read.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        HLFileUploadActivity activity = Robolectric.buildActivity(HLFileUploadActivity.class, intent).setup().get();
        // Lets the work posted during setup run, including the start of the picker.
        idle();
        return activity;
    }

    /** A picked file of the given size in the picker's folder, as its content Uri. */
    private static Uri picked(String name, long size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A .jpg gets a real JPEG of a 720 by 1280 bitmap, so the size argument is ignored for it.
        // Any other name gets an empty file of exactly that many bytes, which is how the limit
        // test builds a 31,000,001-byte video without writing data.
        if (name.endsWith(".jpg")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(size);
            }
        }
        return Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + name);
    }

    /** Answers the picker the screen opened with the picked file. */
    private static Intent pick(Activity activity, Uri file) {
        // Takes the picker intent the screen started for a result. If the screen started none, the
        // lookup is null and reading .intent throws.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the file's Uri as data, the way the system picker answers. The
        // picker intent is returned so a test can check its action and its MIME types.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        idle();
        return picker;
    }

    @Test
    public void refusedStorageShowsTheDeniedDialog() {
        // Built without granting any permission; the denial is then fed in directly with request
        // code 200.
        HLFileUploadActivity activity = Robolectric.buildActivity(HLFileUploadActivity.class,
                new Intent().putExtra("fromWhere", "2").putExtra("uploadUseTool", "use_file")).setup().get();
        idle();
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoForAChatIsPickedPricedAndSent() throws Exception {
        String mid = support.login("911300001");
        HLFileUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_file", "m_r_id", "10002");

        Intent picker = pick(activity, picked("clip.mp4", 2048));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[]{"video/mp4", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vvAfu_VideoPlayer).getVisibility());
        assertTrue(((android.widget.VideoView) activity.findViewById(R.id.vvAfu_VideoPlayer)).isPlaying());

        ((EditText) activity.findViewById(R.id.etAfu_PhotoText)).setText("看看這段");
        // Release opens the price dialog, which the lines below drive.
        activity.findViewById(R.id.tvAfu_Release).performClick();
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG)).getDialog();
        ((SeekBar) dialog.findViewById(R.id.sbDfm_SettingAnimation)).setProgress(40);
        // Slider step 40 shows 10000 for a message, the top of the slider for a chat.
        assertEquals("10000", ((TextView) dialog.findViewById(R.id.tvDfm_Money)).getText().toString());
        dialog.findViewById(R.id.tvDfm_Release).performClick();
        // The upload answers from a background thread, so the test waits for the screen to finish
        // instead of checking at once.
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.releaseSuccess), toastText());

        // The room's first message records the type "1" this test expects for a video, the price
        // chosen on the slider and the typed text.
        JSONObject message = roomMessages(mid, "10002").getJSONObject(0);
        assertEquals("1", message.getString("cr_msg_type"));
        assertEquals("10000", message.getString("cr_filepay"));
        assertEquals("看看這段", message.getString("cr_msg"));
    }

    @Test
    public void imageForANewPostIsCutThenCoveredAndPublished() throws Exception {
        String mid = support.login("911300002");
        HLFileUploadActivity activity = open("fromWhere", "2", "uploadUseTool", "use_file");

        Intent picker = pick(activity, picked("photo.jpg", 0));
        assertEquals("image/jpeg", picker.getType());
        // crop is checked twice in a row, expecting 9/16 first and then 1.
        assertEquals(9f / 16f, crop(activity), 0.001f);
        assertEquals(1f, crop(activity), 0.001f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivAfu_CutPhoto).getVisibility());

        ((EditText) activity.findViewById(R.id.etAfu_PhotoText)).setText("新貼文");
        // Here release finishes the screen without any price dialog being driven, and the post is
        // later read back with a dy_paidcoin of "0".
        activity.findViewById(R.id.tvAfu_Release).performClick();
        until(activity::isFinishing);
        assertEquals(activity.getString(R.string.releaseSuccess), toastText());

        UploadTestSupport.Reply list = new UploadTestSupport.Reply();
        // Reads back the member's own posts from the server, so the test can check that exactly
        // one was published.
        ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(), mid, "0", "10", list);
        JSONArray posts = list.data().getJSONArray("list");
        assertEquals(1, posts.length());
        assertEquals("新貼文", posts.getJSONObject(0).getString("dy_title"));
        assertEquals("0", posts.getJSONObject(0).getString("dy_paidcoin"));
    }

    @Test
    public void imageFromThePostWallGoesStraightToThePublisher() throws Exception {
        String mid = support.login("911300003");
        HLFileUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_file", "m_r_id", "10001",
                "dy_id", "1");

        pick(activity, picked("photo.jpg", 0));
        // Only the 9/16 crop is checked on this path; release then finishes the screen directly.
        assertEquals(9f / 16f, crop(activity), 0.001f);
        activity.findViewById(R.id.tvAfu_Release).performClick();
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject message = roomMessages(mid, "10001").getJSONObject(0);
        // A picture sent from the post wall arrives as message type "2" and carries the dy_id the
        // screen was opened with.
        assertEquals("2", message.getString("cr_msg_type"));
        assertEquals("1", message.getString("cr_dy_id"));
    }

    /** Rule: a video over 31,000,000 bytes is refused with the size message. */
    @Test
    public void videoOverTheSizeLimitIsRefused() throws Exception {
        HLFileUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_file", "m_r_id", "10002");
        // One byte over 31,000,000. The screen refuses it as soon as the pick comes in: it
        // finishes and shows the size message formatted with "30".
        pick(activity, picked("long.mp4", 31_000_001));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.uploadVideoMaxSize, "30"), toastText());
    }
}
