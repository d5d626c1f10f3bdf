/*
 * Edits the caption of an existing dynamic post while its image or video is shown behind it.
 * onCreate reads the post from the intent, binds the views and opens an InputDialog at once, and
 * submitting or dismissing that dialog brings back the caption and the confirm button. Confirm
 * sends the caption through updateDynamicText. A reply with returnValue "0" sets edited and, after
 * a 1.5 s banner, leaves through onBackPressed. onBackPressed returns the current text as
 * modifiedText, with RESULT_OK only after a successful save, while video playback is started in
 * onResume and released in onPause.
 */
package com.cysavo.smeeth.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.ApiUrls;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.UserSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.wysaid.view.VideoPlayerGLSurfaceView;

public class HLDynamicEditActivity extends AppCompatActivity {

    private ImageView imageView, backButton;
    private VideoPlayerGLSurfaceView videoView;
    private TextView contentText;
    private ConstraintLayout confirmLayout, completeLayout, failedLayout;
    /**
     * All are read from the intent in onCreate; fileType "1" takes the video path and "2" the
     * image path, and fileName is joined to the URL without its extension.
     */
    private String mId, token, dyId, dyText, fileName, fileType;
    /**
     * Becomes true only after a save answered with "0", and picks the result code in
     * onBackPressed.
     */
    private boolean edited = false;
    private InputDialog inputDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_hldynamic_edit);
        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with them.
        mId = getIntent().getExtras().getString("m_id");
        token = getIntent().getExtras().getString("token");
        dyId = getIntent().getExtras().getString("dy_id");
        dyText = getIntent().getExtras().getString("dy_text");
        fileName = getIntent().getExtras().getString("file_name");
        fileType = getIntent().getExtras().getString("file_type");

        imageView = findViewById(R.id.iv_dynamic_edit_fragment_image);
        backButton = findViewById(R.id.iv_dynamic_edit_fragment_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        contentText = findViewById(R.id.tv_dynamic_edit_fragment_content);
        contentText.setText(dyText);
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditors();
                showInputDialog();
            }
        });
        confirmLayout = findViewById(R.id.rl_dynamic_edit_fragment_confirm);
        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever the caption view holds at that moment: the last text submitted in
                // the dialog, or the original dy_text.
                ApiClient.getInstance().updateDynamicText(mId, token, dyId, contentText.getText().toString(),
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String returnValue = jsonObject.getString("returnValue");
                                    // Only "0" counts as saved; any other returnValue, or a reply
                                    // that fails to parse, leaves edited false and shows nothing.
                                    switch (returnValue){
                                        case "0":
                                            edited = true;
                                            completeLayout.setVisibility(View.VISIBLE);
                                            // Making confirm unclickable while the banner shows
                                            // blocks a second submit during those 1500 ms.
                                            confirmLayout.setClickable(false);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    completeLayout.setVisibility(View.GONE);
                                                    confirmLayout.setClickable(true);
                                                    // Leaving here returns RESULT_OK, because edited was
                                                    // set before the delay.
                                                    onBackPressed();
                                                }
                                            }, 1500);
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String errorCode, String errorMessage) {
                                // On failure the failed banner shows for 1500 ms with confirm
                                // disabled, and then confirm is enabled again so the user can
                                // retry; edited is left unchanged.
                                failedLayout.setVisibility(View.VISIBLE);
                                confirmLayout.setClickable(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        failedLayout.setVisibility(View.GONE);
                                        confirmLayout.setClickable(true);
                                    }
                                }, 1500);
                            }
                        });
            }
        });
        videoView = findViewById(R.id.vv_dynamic_edit_fragment_video);
        // For video only the views are arranged here, and the uri is set in onResume, which runs
        // after onCreate.
        switch (fileType){
            case "1":
                videoView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                videoView.setFitFullView(true);
                videoView.setZOrderMediaOverlay(true);
                break;
            case "2":
                imageView.setVisibility(View.VISIBLE);
                // Example: fileName "abc" with fileType "2" ends the URL with
                // "&filename=abc.png&type=2". The member id and token come from UserSession, not
                // from the m_id and token extras.
                String imgUrl = ApiUrls.DYNAMIC_IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                        "&filename=" + fileName + ".png&type=" + fileType;
                Glide.with(HLDynamicEditActivity.this).load(imgUrl)
                        .apply(RequestOptions.fitCenterTransform())
                        .into(imageView);
                videoView.setVisibility(View.GONE);
                break;
        }
        completeLayout = findViewById(R.id.ll_camera_download_complete);
        // Caption and confirm stay hidden until the dialog opened below is submitted or dismissed.
        contentText.setVisibility(View.INVISIBLE);
        confirmLayout.setVisibility(View.INVISIBLE);
        failedLayout = findViewById(R.id.ll_camera_upload_failed);
        showInputDialog();
    }

    private void hideEditors(){
        contentText.setVisibility(View.INVISIBLE);
        confirmLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Each call builds a new InputDialog seeded with the current caption and keeps only the latest
     * one in inputDialog, which onDestroy dismisses if it is still showing.
     */
    private void showInputDialog(){
        hideEditors();
        inputDialog = new InputDialog(HLDynamicEditActivity.this, R.style.InputDialog,
                contentText.getText().toString());
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int windowWidth = screenSize.x;
        WindowManager.LayoutParams params = inputDialog.getWindow().getAttributes();
        // The dialog is widened to the full display width, and SOFT_INPUT_ADJUST_RESIZE lets its
        // window resize around the keyboard.
        params.width = windowWidth;
        inputDialog.getWindow().setAttributes(params);
        inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
            @Override
            public void onTextSubmitted(String modifiedText) {
                contentText.setText(modifiedText);
                contentText.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
            }
        });
        // Dismissing without submitting shows the caption and confirm again with the text
        // unchanged.
        inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                contentText.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
            }
        });
        inputDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so after onPause released the player the video is set up
        // again and plays from the start, and images are fetched again the same way.
        switch (fileType){
            case "1":
                // Restarts the GL view paused in onPause before the uri is set.
                videoView.onResume();
                // The video URL uses "id=" where the image URL uses "m_id=", and it appends ".mp4"
                // to fileName.
                String videoUrl = ApiUrls.DYNAMIC_VIDEO_URL + "id=" + UserSession.getMemberId() + "&token=" +
                        UserSession.getToken() + "&filename=" + fileName + ".mp4";
                videoView.setVideoUri(Uri.parse(videoUrl), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                    @Override
                    public void playPrepared(MediaPlayer player) {
                        player.start();
                    }
                }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                    @Override
                    public void playComplete(MediaPlayer player) {
                        // Restarting on completion makes the video loop.
                        player.start();
                    }

                    @Override
                    public boolean playFailed(MediaPlayer player, int what, int extra) {
                        Log.e("playFailed", "playFailed");
                        // 在这里处理播放失败的逻辑
                        return true;
                    }
                });
                break;
            case "2":
                imageView.setVisibility(View.VISIBLE);
                String imgUrl = ApiUrls.DYNAMIC_IMAGE_URL + "m_id=" + UserSession.getMemberId() + "&token=" + UserSession.getToken() +
                        "&filename=" + fileName + ".png&type=" + fileType;
                Glide.with(HLDynamicEditActivity.this).load(imgUrl)
                        .apply(RequestOptions.fitCenterTransform())
                        .into(imageView);
                videoView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // The result reuses the launching intent, so the caller gets back its own extras plus
        // modifiedText, which is sent even with RESULT_CANCELED.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("modifiedText", contentText.getText().toString());
        intent.putExtras(bundle);
        if(edited) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only video posts have a visible player to stop; image posts skip this.
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.release();
            videoView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity goes keeps its window from
        // being leaked.
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        super.onDestroy();
    }
}
