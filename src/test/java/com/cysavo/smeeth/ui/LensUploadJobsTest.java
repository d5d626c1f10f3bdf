/*
 * Drives the capture screen HLLensUploadActivity through Robolectric: permission refusal, the
 * filter, beautify, flash and camera controls, photo and video capture, the price dialog,
 * publishing to a post or a chat room, saving, retake and the refused cases. Time moves only
 * through support.clock, whose tick and pass take the seconds the countdown and the recording
 * length count in. That lets each test set how long a recording runs. Several actions make the
 * screen start again, so the ActivityController is kept in a field and controller.get() gives the
 * new instance after such a step. Results are checked against the server through roomMessages and
 * fetchMemberDynamics.
 */
package com.cysavo.smeeth.ui;

import static com.cysavo.smeeth.ui.UploadTestSupport.crop;
import static com.cysavo.smeeth.ui.UploadTestSupport.idle;
import static com.cysavo.smeeth.ui.UploadTestSupport.roomMessages;
import static com.cysavo.smeeth.ui.UploadTestSupport.toastText;
import static com.cysavo.smeeth.ui.UploadTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.activity.HLLensUploadActivity;
import com.cysavo.smeeth.ui.dialog.UploadMoneyDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The capture screen, opened as HLMainActivity ({fromWhere "2", use_lens}), the chat room
 * ({"1", use_lens, m_r_id}) and the post wall ({"1", use_lens, m_r_id, dy_id}) open it.
 */
@RunWith(RobolectricTestRunner.class)
public class LensUploadJobsTest {

    /**
     * Every permission the screen asks for, all granted by open() before the screen is built.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String DIALOG = "hlFileUpLoadMoneyDialogFragment";

    private final UploadTestSupport support = new UploadTestSupport();
    /**
     * Kept so that tests can reach the instance built after the screen starts again, while the old
     * one is destroyed.
     */
    private ActivityController<HLLensUploadActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Reset first, because the API error dialog is a shared instance that an earlier test
        // could still hold.
        com.cysavo.smeeth.ui.ErrorDialogState.reset();
        support.start();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * Extras are key/value pairs, as in the file screen's open(); an odd count throws.
     */
    private HLLensUploadActivity open(String... extras) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HLLensUploadActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(HLLensUploadActivity.class, intent).setup();
        // One second passes after setup, which is when beautify is switched on, so every test
        // starts with it active.
        support.clock.pass(1);
        return controller.get();
    }

    /**
     * Idles the main looper, then lets one second pass so that work the click schedules for later
     * has run before the caller asserts.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        support.clock.pass(1);
    }

    private static void layOut(View view) {
        // Measures the view at exactly 2000 by 300 and lays it out, so the RecyclerView creates
        // view holders. Without a layout, findViewHolderForAdapterPosition returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 300);
    }

    private static Object cameraSetting(Activity activity, String name) throws Exception {
        // Reads a private field of the camera view by reflection. A name that does not exist
        // throws NoSuchFieldException.
        Field field = org.wysaid.view.CameraGLSurfaceView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity.findViewById(R.id.crglsvAlu_CameraRecord));
    }

    /** Sets the price slider of the open UploadMoneyDialog and presses release. */
    private static String publish(FragmentActivity activity, int progress) throws Exception {
        // Assumes the price dialog is already open under DIALOG; otherwise the lookup is null and
        // the cast call throws.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG)).getDialog();
        ((SeekBar) dialog.findViewById(R.id.sbDfm_SettingAnimation)).setProgress(progress);
        // The price is read after setProgress, so it is the amount for that step, and it is
        // returned as shown, for example "1000".
        String price = ((TextView) dialog.findViewById(R.id.tvDfm_Money)).getText().toString();
        dialog.findViewById(R.id.tvDfm_Release).performClick();
        // Waits for the dialog fragment to be removed, so the upload has been sent before the
        // caller checks the result.
        until(() -> activity.getSupportFragmentManager().findFragmentByTag(DIALOG) == null);
        return price;
    }

    /** Long press, the 3-2-1 countdown, then the given seconds of recording. */
    private void record(Activity activity, int seconds) {
        activity.findViewById(R.id.ivAlu_TakePhotoRecord).performLongClick();
        // One tick shows the first countdown value, "3".
        support.clock.tick();
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvAlu_VideoRecordCountdown)).getText().toString());
        // Three more seconds end the countdown, and the recording info appears, so seconds counts
        // from the start of recording.
        support.clock.pass(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iAlu_RecordInfo).getVisibility());
        support.clock.pass(seconds);
    }

    @Test
    public void refusedPermissionsShowTheDeniedDialog() {
        // Built without the granted permissions. The screen is expected to have asked for one, and
        // the denial comes back with request code 100.
        HLLensUploadActivity activity = Robolectric.buildActivity(HLLensUploadActivity.class,
                new Intent().putExtra("fromWhere", "2").putExtra("uploadUseTool", "use_lens")).setup().get();
        idle();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // The denial dialog must be an AppCompat AlertDialog, not just any dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void filterBeautifyFlashAndCameraSwitchReachTheCamera() throws Exception {
        // The flash button depends on the camera flash feature, so it is declared before the
        // screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        HLLensUploadActivity activity = open("fromWhere", "2", "uploadUseTool", "use_lens");
        // beautify is switched on a second after opening
        assertEquals("@beautify face 1", cameraSetting(activity, "mFilterConfig"));

        click(activity, R.id.ivAlu_FilterEffect);
        RecyclerView strip = activity.findViewById(R.id.rvAlu_FilterEffectSelect);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Twelve filters; position 2 is chosen below.
        assertEquals(12, strip.getAdapter().getItemCount());
        layOut(strip);
        // Choosing filter 2 puts its adjustments in front, and "@beautify face 1" stays at the end
        // because beautify is still on.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("@adjust saturation 1.8 @adjust brightness 0.15 @beautify face 1",
                cameraSetting(activity, "mFilterConfig"));
        // Laid out again after the click so the rebound holder shows its confirm mark.
        layOut(strip);
        assertEquals(View.VISIBLE, strip.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.ivRfe_FilterEffectConfirmPicture).getVisibility());

        click(activity, R.id.ivAlu_Beautiful);
        // Turning beautify off removes only the beautify part; the chosen filter stays.
        assertEquals("@adjust saturation 1.8 @adjust brightness 0.15", cameraSetting(activity, "mFilterConfig"));

        click(activity, R.id.ivAlu_Flash);
        assertEquals("torch", cameraSetting(activity, "mFlashLightMode"));

        click(activity, R.id.ivAlu_CameraSteering);
        // After the switch the camera is no longer the back one, and the flash button is hidden
        // (GONE).
        assertFalse((Boolean) cameraSetting(activity, "mIsCameraBackForward"));
        assertEquals(View.GONE, activity.findViewById(R.id.ivAlu_Flash).getVisibility());
    }

    @Test
    public void photoForANewPostIsCroppedPricedAndPublished() throws Exception {
        String mid = support.login("911200001");
        HLLensUploadActivity activity = open("fromWhere", "2", "uploadUseTool", "use_lens");

        click(activity, R.id.ivAlu_TakePhotoRecord);
        // A delta of 0: the captured photo must be cropped square exactly.
        assertEquals(1f, crop(activity), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iglsvAlu_Image).getVisibility());

        ((EditText) activity.findViewById(R.id.etAlu_PhotoText)).setText("今天的照片");
        click(activity, R.id.tvAlu_NextStep);
        // back closes the price dialog, and the next step opens it again
        Dialog prices = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG)).getDialog();
        prices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until(() -> activity.getSupportFragmentManager().findFragmentByTag(DIALOG) == null);
        click(activity, R.id.tvAlu_NextStep);
        // Step 34 gives 1000, the top of a post photo's slider, whose maximum is 34.
        assertEquals("1000", publish(activity, 34));
        assertEquals(activity.getString(R.string.releaseSuccess), toastText());
        // the screen starts again for the next shot
        assertTrue(activity.isDestroyed());
        // controller.get() is the new instance of the screen that started again, ready for the
        // next shot.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ivAlu_TakePhotoRecord).getVisibility());

        UploadTestSupport.Reply list = new UploadTestSupport.Reply();
        ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(), mid, "0", "10", list);
        JSONArray posts = list.data().getJSONArray("list");
        assertEquals(1, posts.length());
        assertEquals("今天的照片", posts.getJSONObject(0).getString("dy_title"));
        // A photo post is stored with dy_file_type "2"; the thirty-second video post is checked
        // for "1".
        assertEquals("2", posts.getJSONObject(0).getString("dy_file_type"));
        assertEquals("1000", posts.getJSONObject(0).getString("dy_paidcoin"));
    }

    @Test
    public void videoForAChatIsRecordedAfterTheCountdownAndSentToTheRoom() throws Exception {
        String mid = support.login("911200002");
        HLLensUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_lens", "m_r_id", "10002");

        // Eleven seconds, one more than the ten that the refusal test shows are not enough; the
        // click after it stops the recording.
        record(activity, 11);
        click(activity, R.id.ivAlu_TakePhotoRecord);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vvAlu_VideoPlayer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAlu_NextStep).getVisibility());

        click(activity, R.id.tvAlu_NextStep);
        // Step 30 is 30 × 100 = 3000, the last of a message's 100-a-step tier.
        assertEquals("3000", publish(activity, 30));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject message = roomMessages(mid, "10002").getJSONObject(0);
        assertEquals("1", message.getString("cr_msg_type"));
        assertEquals("3000", message.getString("cr_filepay"));
    }

    @Test
    public void photoFromThePostWallGoesToThePublisherWithThePost() throws Exception {
        String mid = support.login("911200003");
        HLLensUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_lens", "m_r_id", "10001",
                "dy_id", "1");

        click(activity, R.id.ivAlu_TakePhotoRecord);
        // no cover crop for a message
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.tvAlu_NextStep);
        // Step 1 gives 100, the first step of a message's price.
        assertEquals("100", publish(activity, 1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject message = roomMessages(mid, "10001").getJSONObject(0);
        assertEquals("2", message.getString("cr_msg_type"));
        assertEquals("1", message.getString("cr_dy_id"));
    }

    /** Error path: the server refuses the upload (the post is gone); its error shows, the screen stays. */
    @Test
    public void refusedUploadShowsTheServerError() throws Exception {
        support.login("911200004");
        // dy_id "999" is the post the server refuses, so the upload fails after the price is
        // chosen.
        HLLensUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_lens", "m_r_id", "10001",
                "dy_id", "999");
        click(activity, R.id.ivAlu_TakePhotoRecord);
        click(activity, R.id.tvAlu_NextStep);
        // Step 0 is enough, since the upload is expected to be refused whatever the price.
        publish(activity, 0);

        // The server's error comes up under this tag, and the screen keeps its next step button so
        // the user can try again.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("hlApiErrorDialogFragment");
        assertNotNull(error);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAlu_NextStep).getVisibility());
        // the error dialog is one shared instance: let it go for later tests
        error.dismiss();
        idle();
    }

    @Test
    public void captureIsSavedToDownloads() throws Exception {
        HLLensUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_lens", "m_r_id", "10002");
        click(activity, R.id.ivAlu_TakePhotoRecord);

        click(activity, R.id.ivAlu_PhotoVideoDownload);
        // Saved under Downloads in a folder named smeeth; exactly one file is expected there, a
        // .jpg.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "smeeth").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        // After saving, the save button is hidden (INVISIBLE, not GONE) so the same capture cannot
        // be saved twice.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivAlu_PhotoVideoDownload).getVisibility());
        assertEquals(activity.getString(R.string.tvVvds_TextStart_text), toastText());
    }

    @Test
    public void retakeReturnsToTheCameraAndCloseLeaves() throws Exception {
        HLLensUploadActivity activity = open("fromWhere", "1", "uploadUseTool", "use_lens", "m_r_id", "10002");
        click(activity, R.id.ivAlu_TakePhotoRecord);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivAlu_UploadReturn).getVisibility());

        // Going back to retake starts the screen again: the old instance is destroyed and the new
        // one shows the camera, with the return button hidden.
        click(activity, R.id.ivAlu_UploadReturn);
        HLLensUploadActivity retake = controller.get();
        assertTrue(activity.isDestroyed());
        assertEquals(View.VISIBLE, retake.findViewById(R.id.ivAlu_TakePhotoRecord).getVisibility());
        assertEquals(View.INVISIBLE, retake.findViewById(R.id.ivAlu_UploadReturn).getVisibility());

        // Close on the new screen finishes it.
        click(retake, R.id.ivAlu_Close);
        assertTrue(retake.isFinishing());
    }

    /** Rule: a recording stopped at 10 s or less is refused; the error dialog restarts the camera. */
    @Test
    public void recordingOfTenSecondsIsRefused() throws Exception {
        HLLensUploadActivity activity = open("fromWhere", "2", "uploadUseTool", "use_lens");
        // Ten seconds of recording is exactly at the limit and is still refused.
        record(activity, 10);
        click(activity, R.id.ivAlu_TakePhotoRecord);

        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("hlRecordErrorDialogFragment");
        assertNotNull(error);
        // No next step is offered for a refused recording.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvAlu_NextStep).getVisibility());
        // Confirming the error dialog starts the screen again, so the camera shows on the new
        // instance.
        error.getDialog().findViewById(R.id.tvDre_Confirm).performClick();
        idle();
        assertTrue(activity.isDestroyed());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ivAlu_TakePhotoRecord).getVisibility());
    }

    /** Rule: recording stops by itself after 30 s; the preview follows and the video is posted. */
    @Test
    public void videoForANewPostStopsItselfAtThirtySecondsAndIsPublished() throws Exception {
        String mid = support.login("911200005");
        HLLensUploadActivity activity = open("fromWhere", "2", "uploadUseTool", "use_lens");
        record(activity, 29);
        // At 29 seconds the counter reads "29" and recording is still running, so next step stays
        // hidden.
        assertEquals("29", ((TextView) activity.findViewById(R.id.tvVri_RecordSecond)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvAlu_NextStep).getVisibility());
        // The thirtieth second stops the recording without a click, and next step appears.
        support.clock.pass(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAlu_NextStep).getVisibility());

        click(activity, R.id.tvAlu_NextStep);
        // Step 38 gives 1400, above the 1,000 top of a post photo, as the price tier rule notes
        // for a post video.
        assertEquals("1400", publish(activity, 38));
        UploadTestSupport.Reply list = new UploadTestSupport.Reply();
        ApiClient.getInstance().fetchMemberDynamics(mid, SessionStore.getDecodedPayload(), mid, "0", "10", list);
        JSONObject post = list.data().getJSONArray("list").getJSONObject(0);
        assertEquals("1", post.getString("dy_file_type"));
        assertEquals("1400", post.getString("dy_paidcoin"));
    }

    /** The price the dialog shows at a slider step, for what is uploaded and where to. */
    private static String price(FragmentActivity activity, String fromWhere, String type, int step, int max) {
        // Builds its own price dialog with arguments instead of going through capture, so only the
        // slider arithmetic is tested.
        UploadMoneyDialog dialog = new UploadMoneyDialog();
        Bundle args = new Bundle();
        args.putString("fromWhere", fromWhere);
        args.putString("uploadUseTool", "use_lens");
        args.putString("type", type);
        dialog.setArguments(args);
        // Shown under its own tag, "tiers", so it is never mixed up with the screen's price dialog
        // (DIALOG).
        dialog.show(activity.getSupportFragmentManager(), "tiers");
        idle();
        SeekBar slider = dialog.getDialog().findViewById(R.id.sbDfm_SettingAnimation);
        slider.setProgress(step);
        // The maximum tells which tier set the arguments chose: 40 steps for a message, 34 for a
        // post photo.
        assertEquals(max, slider.getMax());
        String price = ((TextView) dialog.getDialog().findViewById(R.id.tvDfm_Money)).getText().toString();
        // Dismissed and idled so the next call starts with a fresh dialog.
        dialog.dismiss();
        idle();
        return price;
    }

    /**
     * Rule: the slider's price tiers. A message (photo or video) goes 100 a step to 3,000, 500 a
     * step to 6,000, then 1,000 a step to 10,000; a post photo 10, 50 then 100 a step to 1,000 (a
     * post video goes on to 1,400: see the video test).
     */
    @Test
    public void priceTiersFollowWhatIsUploadedAndWhere() {
        // The screen only hosts the dialogs here; nothing is captured.
        HLLensUploadActivity activity = open("fromWhere", "2", "uploadUseTool", "use_lens");
        assertEquals("3000", price(activity, "1", "1", 30, 40));
        // Step 36 gives 3000 + 6 × 500 = 6000, the top of the 500-a-step tier.
        assertEquals("6000", price(activity, "1", "2", 36, 40));
        // Step 40 gives 6000 + 4 × 1000 = 10000, the slider's end for a message.
        assertEquals("10000", price(activity, "1", "1", 40, 40));
        assertEquals("200", price(activity, "2", "2", 20, 34));
        assertEquals("800", price(activity, "2", "2", 32, 34));
        assertEquals("1000", price(activity, "2", "2", 34, 34));
        // a first move past the tier's top (the slider starts at 100 steps) stops at the top
        assertEquals("1000", price(activity, "2", "2", 60, 34));
    }
}
