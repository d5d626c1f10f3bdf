/*
 * Shows one chat-room file or dynamic post full screen, gated by a server access check and, for
 * chat files from others that are still locked, by a paid unlock. onCreate marks the window secure
 * and reads the intent extras, which leads into view setup. 300 ms later loadUnlockState asks the
 * server whether the file may be read. When the server answers "0", renderContent picks image or
 * video, and blurred or clear display, from ifDynamic, the sender id, the unlock flag and the
 * message type. The unlock button spends the stored coin balance through unlockChatFile and then
 * shows the file clear, while a static UnlockCallback lets another screen hear of the unlock.
 */
package com.cysavo.smeeth.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLVideoPlayerGLSurfaceView;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.UserSession;
import com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog.HLBuyDiamond;

import org.json.JSONException;
import org.json.JSONObject;
import org.wysaid.view.VideoPlayerGLSurfaceView;

public class HLChatRoomViewFileActivity extends AppCompatActivity {

    private ConstraintLayout baseLayout;
    private RelativeLayout forbiddenLayout, allowLayout;
    private TextView titleText;
    private HLVideoPlayerGLSurfaceView videoView;
    private ImageView imageView;
    private ConstraintLayout unlockLayout, downloadCompleteLayout;
    private TextView unlockText;
    private LinearLayout priceLayout;
    private TextView priceText;
    private TextView deadlineText;

    /**
     * Every string here is filled once from the intent in readIntentExtras and never reassigned;
     * crMsgType "1" takes the video path and "2" the image path, unlock "0" takes the locked path,
     * and crFilepay is compared as a decimal integer.
     */
    private String crId,         // 金鑰
            crMId,               // 發送者 id
            crMsgType,           // 訊息類型 (1:影片, 2:圖檔)
            crMsg,               // 訊息
            crSendAt,            // 建立時間
            crFilename,          // 檔名
            crFilepay,           // 解鎖費
            crDyId,              // 動態 id
            unlock,              // 解鎖狀態
            crVideoImg,          // 影片截圖
            dyFilename,          // 動態檔名
            dyVideoImg,          // 動態影片截圖
            dyTitle;             // 動態說明

    /**
     * Decides which id is sent as "0" to the access check and whether the unlock overlay can
     * appear at all.
     */
    private boolean ifDynamic;   // 是否從動態進入

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and the
        // recent-apps thumbnail shows blank.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_hlchat_room_view_file);
        // readIntentExtras calls initViews itself, so the extras are read before any listener or
        // delayed check can use them.
        readIntentExtras();
    }

    /**
     * getStringExtra returns null for a missing key, and crMsg, dyTitle, dyVideoImg, crMId,
     * crMsgType and unlock later have equals called on them or are switched on, so callers must
     * pass them (as an empty string when blank) for the paths that use them.
     */
    private void readIntentExtras(){
        ifDynamic = getIntent().getBooleanExtra("ifDynamic", false);
        crId = getIntent().getStringExtra("cr_id");
        crMId = getIntent().getStringExtra("cr_m_id");
        crMsgType = getIntent().getStringExtra("cr_msg_type");
        crMsg = getIntent().getStringExtra("cr_msg");
        crSendAt = getIntent().getStringExtra("cr_send_at");
        crFilename = getIntent().getStringExtra("cr_filename");
        crFilepay = getIntent().getStringExtra("cr_filepay");
        crDyId = getIntent().getStringExtra("cr_dy_id");
        unlock = getIntent().getStringExtra("unlock");
        crVideoImg = getIntent().getStringExtra("cr_video_img");
        dyFilename = getIntent().getStringExtra("dy_filename");
        dyVideoImg = getIntent().getStringExtra("dy_video_img");
        dyTitle = getIntent().getStringExtra("dy_title");
        initViews();
    }

    private void initViews() {
        baseLayout = findViewById(R.id.rl_chatroom_viewfile_base);
        baseLayout.setOnTouchListener(new View.OnTouchListener() {
            // Kept in the anonymous listener so each gesture's down position survives until its up
            // event.
            int startY, endY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    startY = (int)event.getY();
                    // Returning true on ACTION_DOWN is what makes the view receive the matching
                    // ACTION_UP.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    endY = (int) event.getY();
                    // A downward drag of more than 150 pixels acts as back: down at y=200 and up
                    // at y=400 gives 200 > 150 and closes the viewer, while an upward drag gives a
                    // negative difference and falls through to the tap handling.
                    if (endY - startY > 150) {
                        onBackPressed();
                    } else if(titleText.getVisibility() == View.VISIBLE){
                        titleText.setVisibility(View.INVISIBLE);
                    } else {
                        if(ifDynamic) {
                            if (dyTitle.equals("")) {
                                titleText.setVisibility(View.INVISIBLE);
                            } else {
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (crMsg.equals("")) {
                                titleText.setVisibility(View.INVISIBLE);
                            } else {
                                titleText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    return true;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }
        });
        forbiddenLayout = findViewById(R.id.rl_chatroom_viewfile_forbidden);
        allowLayout = findViewById(R.id.rl_chatroom_viewfile_allow);
        titleText = findViewById(R.id.tv_chatroom_viewfile_title);
        videoView = findViewById(R.id.vv_chatroom_viewfile_video);
        imageView = findViewById(R.id.iv_chatroom_viewfile_image);
        unlockLayout = findViewById(R.id.ll_chatroom_viewfile_unlock);
        unlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlock goes ahead only if the price does not exceed the session balance: price
                // "30" with balance "25" gives 30 <= 25 false and opens HLBuyDiamond instead. Both
                // strings must parse as decimal integers, since Integer.parseInt throws otherwise.
                if(Integer.parseInt(crFilepay) <= Integer.parseInt(UserSession.getRhinestoneCoin())) {
                    ApiClient.getInstance().unlockChatFile(UserSession.getMemberId(), crMId, crId, UserSession.getToken(),
                            new ApiClient.ApiCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // The static callback fires before the new balance is read
                                        // from the reply, so its listener hears of the unlock even
                                        // if the returnData lookup that follows throws.
                                        if (unlockCallback != null) {
                                            unlockCallback.onUnlocked();
                                        }
                                        // The reply carries the balance after the charge, and it
                                        // replaces the session value so the next price comparison
                                        // uses it.
                                        UserSession.setRhinestoneCoin(jsonObject.getJSONObject("returnData")
                                                .getString("m_rhinestone_coin"));
                                        unlockLayout.setVisibility(View.GONE);
                                        // Image messages are reloaded with a plain fit-center
                                        // load, which replaces the centre-cropped, blurred image
                                        // from the locked view.
                                        if (crMsgType.equals("2")) {
                                            Glide.with(HLChatRoomViewFileActivity.this).load(crFilename)
                                                    .apply(RequestOptions.fitCenterTransform())
                                                    .into(imageView);
                                        } else {
                                            // The locked preview played blurred and muted.
                                            // Releasing it and cycling onPause/onResume gives the
                                            // GL view a fresh start before the same uri is set
                                            // again with "@blur lerp 0" and volume 50.
                                            videoView.release();
                                            videoView.onPause();
                                            imageView.setVisibility(View.GONE);
                                            videoView.setVisibility(View.VISIBLE);
                                            videoView.setZOrderMediaOverlay(true);
                                            videoView.setFitFullView(true);
                                            videoView.onResume();
                                            videoView.setVideoUri(Uri.parse(crFilename), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                                @Override
                                                public void playPrepared(MediaPlayer player) {
                                                    videoView.setFilterWithConfig("@blur lerp 0");
                                                    videoView.getPlayer().setVolume(50, 50);
                                                    player.start();
                                                }
                                            }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                                @Override
                                                public void playComplete(MediaPlayer player) {
                                                    // Restarting on completion makes the video loop
                                                    // until the view is released.
                                                    player.start();
                                                }

                                                @Override
                                                public boolean playFailed(MediaPlayer player, int what, int extra) {
                                                    Log.e("playFailed", "playFailed");
                                                    // 在这里处理播放失败的逻辑
                                                    Toast.makeText(HLChatRoomViewFileActivity.this, "發生錯誤", Toast.LENGTH_SHORT).show();
                                                    return true;
                                                }
                                            });
                                        }
                                        // The completion banner shows for 1500 ms and is then
                                        // hidden by a posted runnable.
                                        downloadCompleteLayout.setVisibility(View.VISIBLE);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadCompleteLayout.setVisibility(View.GONE);
                                            }
                                        }, 1500);
                                    } catch (JSONException e) {
                                        Log.e("JSONException", e.toString());
                                    }
                                }

                                @Override
                                public void onFailure(String errorCode, String errorMessage) {
                                    // On failure only a log line is written: the overlay stays,
                                    // nothing is charged locally and the session balance is
                                    // unchanged.
                                    Log.e("HttpFail", errorCode + "," + errorMessage);
                                }
                            });
                } else {
                    startActivity(new Intent(HLChatRoomViewFileActivity.this, HLBuyDiamond.class));
                }
            }
        });
        unlockText = findViewById(R.id.tv_chatroom_viewfile_unlock);
        downloadCompleteLayout = findViewById(R.id.ll_camera_download_complete);
        priceLayout = findViewById(R.id.ll_chatroom_price);
        priceText = findViewById(R.id.tv_chatroom_price);
        deadlineText = findViewById(R.id.tv_chatroom_viewfile_deadline);
        // loadUnlockState runs 300 ms after the views are bound, on the thread that built them, so
        // the server callbacks can reach every view field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUnlockState();
            }
        }, 300);
    }

    private void loadUnlockState(){
        // The server takes both ids but only one applies. A dynamic post sends cr id "0" with its
        // dy id, and a chat file sends its cr id with dy id "0", so chat file "123" with dy id
        // "45" goes out as ("123", "0").
        String crIdNum = crId, crDyIdNum = crDyId;
        if(ifDynamic) {
            crIdNum = "0";
        } else {
            crDyIdNum = "0";
        }
        ApiClient.getInstance().checkFileAccess(crMId, crIdNum, crSendAt, crDyIdNum, unlock, crFilepay, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // A viewer closed before the reply has nothing left to show the file on.
                if (isDestroyed()) return;
                try {
                    JSONObject jsonObjectParent = new JSONObject(response);
                    final String value = jsonObjectParent.getJSONObject("returnData").getString("value");
                    // Only two values are handled: "0" shows the allow layout with its end time
                    // and content, and "4005" shows the forbidden layout. Any other value leaves
                    // both layouts as the layout file sets them and renders nothing.
                    switch (value){
                        case "0":
                            forbiddenLayout.setVisibility(View.GONE);
                            allowLayout.setVisibility(View.VISIBLE);
                            // endtime is shown exactly as the server sends it, without parsing.
                            deadlineText.setText("可讀取截止時間：" +
                                    jsonObjectParent.getJSONObject("returnData").getString("endtime"));
                            renderContent();
                            break;
                        case "4005":
                            forbiddenLayout.setVisibility(View.VISIBLE);
                            allowLayout.setVisibility(View.GONE);
                            break;
                    }
                } catch (JSONException e){
                    Log.e("JSONException", e.toString());
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                Log.e("HttpFail", errorCode + "," + errorMessage);
                // A network or server failure is shown the same way as a refusal.
                forbiddenLayout.setVisibility(View.VISIBLE);
                allowLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs only after access is granted, and splits into three cases: dynamic posts, files the
     * viewer sent, and files from others, with the last case split again by the unlock flag.
     */
    private void renderContent(){
        // For dynamic posts the unlock overlay is always hidden. A non-empty dyVideoImg is what
        // makes the post play as video, and an empty one loads dyFilename as an image.
        if(ifDynamic){
            unlockLayout.setVisibility(View.GONE);
            titleText.setText(dyTitle);
            if(dyTitle.equals("")){
                titleText.setVisibility(View.INVISIBLE);
            }
            if(dyVideoImg.equals("")){
                Glide.with(HLChatRoomViewFileActivity.this).load(dyFilename)
                        .apply(RequestOptions.fitCenterTransform())
                        .into(imageView);
            } else {
                videoView.setVisibility(View.VISIBLE);
                videoView.setZOrderMediaOverlay(true);
                videoView.setFitFullView(true);
                videoView.setVideoUri(Uri.parse(dyFilename), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                    @Override
                    public void playPrepared(MediaPlayer player) {
                        player.start();
                    }
                }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                    @Override
                    public void playComplete(MediaPlayer player) {
                        player.start();
                    }

                    @Override
                    public boolean playFailed(MediaPlayer player, int what, int extra) {
                        Log.e("playFailed", "playFailed");
                        // 在这里处理播放失败的逻辑
                        Toast.makeText(HLChatRoomViewFileActivity.this, "發生錯誤", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            }
        } else {
            titleText.setText(crMsg);
            if (crMsg.equals("")) {
                titleText.setVisibility(View.INVISIBLE);
            }
            // The sender always sees the clear file, and a price above zero is shown as a label:
            // crFilepay "0" shows no price, while "20" shows 20.
            if (crMId.equals(UserSession.getMemberId())) {
                if (Integer.parseInt(crFilepay) > 0) {
                    priceLayout.setVisibility(View.VISIBLE);
                    priceText.setText(crFilepay);
                }
                // crMsgType values other than "1" and "2" match no case, so neither view is
                // filled.
                switch (crMsgType) {
                    case "1":
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setZOrderMediaOverlay(true);
                        videoView.setFitFullView(true);
                        videoView.setVideoUri(Uri.parse(crFilename), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                            @Override
                            public void playPrepared(MediaPlayer player) {
                                player.start();
                            }
                        }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                            @Override
                            public void playComplete(MediaPlayer player) {
                                player.start();
                            }

                            @Override
                            public boolean playFailed(MediaPlayer player, int what, int extra) {
                                Log.e("playFailed", "playFailed");
                                // 在这里处理播放失败的逻辑
                                Toast.makeText(HLChatRoomViewFileActivity.this, "發生錯誤", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        });
                        break;
                    case "2":
                        Glide.with(HLChatRoomViewFileActivity.this).load(crFilename)
                                .apply(RequestOptions.fitCenterTransform())
                                .into(imageView);
                        break;
                }
            } else {
                // unlock "0" shows the overlay with the price and only a blurred preview of the
                // file; the unlock listener above replaces that preview after payment.
                if (unlock.equals("0")) {
                    unlockLayout.setVisibility(View.VISIBLE);
                    unlockText.setText("以" + crFilepay + "水鑽進行解鎖");
                    switch (crMsgType) {
                        case "1":
                            videoView.setVisibility(View.VISIBLE);
                            videoView.setZOrderMediaOverlay(true);
                            videoView.setFitFullView(true);
                            videoView.setVideoUri(Uri.parse(crFilename), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                @Override
                                public void playPrepared(MediaPlayer player) {
                                    // The locked video preview plays with "@blur lerp 1" and
                                    // volume 0, where the paid paths use "@blur lerp 0" and volume
                                    // 50.
                                    videoView.setFilterWithConfig("@blur lerp 1");
                                    videoView.getPlayer().setVolume(0, 0);
                                    player.start();
                                }
                            }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                @Override
                                public void playComplete(MediaPlayer player) {
                                    player.start();
                                }

                                @Override
                                public boolean playFailed(MediaPlayer player, int what, int extra) {
                                    // 在这里处理播放失败的逻辑
                                    Log.e("playFailed", "playFailed");
                                    Toast.makeText(HLChatRoomViewFileActivity.this, "發生錯誤", Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            });
                            break;
                        case "2":
                            // Locked images are centre-cropped and passed through
                            // BlurTransformation(50, 5), so they are shown only blurred until
                            // unlocked.
                            Glide.with(HLChatRoomViewFileActivity.this).load(crFilename)
                                    .apply(RequestOptions.bitmapTransform(new MultiTransformation(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                            new jp.wasabeef.glide.transformations.BlurTransformation(50, 5))))
                                    .into(imageView);
                            break;
                    }
                } else {
                    // Any unlock value other than "0" is treated as already paid and shows the
                    // file clear, with no overlay.
                    unlockLayout.setVisibility(View.GONE);
                    switch (crMsgType) {
                        case "1":
                            videoView.setVisibility(View.VISIBLE);
                            videoView.setZOrderMediaOverlay(true);
                            videoView.setFitFullView(true);
                            videoView.setVideoUri(Uri.parse(crFilename), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                @Override
                                public void playPrepared(MediaPlayer player) {
                                    videoView.setFilterWithConfig("@blur lerp 0");
                                    videoView.getPlayer().setVolume(50, 50);
                                    player.start();
                                }
                            }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                @Override
                                public void playComplete(MediaPlayer player) {
                                    player.start();
                                }

                                @Override
                                public boolean playFailed(MediaPlayer player, int what, int extra) {
                                    Log.e("playFailed", "playFailed");
                                    // 在这里处理播放失败的逻辑
                                    Toast.makeText(HLChatRoomViewFileActivity.this, "發生錯誤", Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            });
                            break;
                        case "2":
                            Glide.with(HLChatRoomViewFileActivity.this).load(crFilename)
                                    .apply(RequestOptions.fitCenterTransform())
                                    .into(imageView);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Only a visible video view has a player to release; on image messages it stays hidden.
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.release();
        }
        finish();
        // The same slide_in_up animation is passed for both the entering and the exiting screen.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_in_up);
    }

    /**
     * Being static, the listener is shared by every instance of this activity, and
     * setUnlockCallback on any instance replaces it for all of them.
     */
    private static UnlockCallback unlockCallback;

    // 定义回调接口
    public interface UnlockCallback {
        void onUnlocked();
    }

    // 设置回调接口
    public void setUnlockCallback(UnlockCallback callback) {
        unlockCallback = callback;
    }

    @Override
    protected void onDestroy() {
        // Destroying any instance clears the shared listener, so it is not held after the viewer
        // closes.
        if(unlockCallback != null){
            setUnlockCallback(null);
        }
        // However the screen goes, its looping video stops with it.
        videoView.release();
        super.onDestroy();
    }
}
