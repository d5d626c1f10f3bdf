/*
 * A camera screen where a tap on the shutter takes a photo and a long press starts a video after a
 * countdown. The result is then previewed, and from there it can be copied into the public
 * Downloads folder or handed, with a caption, to an UploadFragment. Control runs from the
 * permission check into setupCamera, then through the shutter handlers into takePicture or
 * stopRecording. From there it goes to showPreviewState, which chains into showConfirmState, and
 * onBackPressed steps back one state at a time. The fields isVideoMode, currentProgress and
 * shootingVideo are shared across these handlers: they choose the file path, measure the clip
 * length and decide whether shutter taps are acted on.
 */
package com.cysavo.smeeth.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.AppStorage;
import com.cysavo.smeeth.logic.Downloader;
import com.cysavo.smeeth.logic.UserSession;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.wysaid.view.CameraRecordGLSurfaceView;
import org.wysaid.view.ImageGLSurfaceView;
import org.wysaid.view.VideoPlayerGLSurfaceView;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class HLFileUpLoadChatRoomActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Countdown shown before a recording starts. It is non-null only while that countdown runs,
     * which is how onPause tells that one is in progress.
     */
    private CountDownTimer cdt;
    /**
     * Fixed path that every recording writes to; the record path in the long-press handler is
     * built the same way. Playback, download, upload and onDestroy all read this path. As a static
     * field it is computed once, when the class loads.
     */
    private static String videoPath = AppStorage.getStorageDirectory()+"/smeeth.mp4";
    private static String imagePath = AppStorage.getStorageDirectory()+"/smeeth.jpg";

    /**
     * Base name for copies saved to Downloads. The download handler assigns a fresh timestamp
     * before each save, so the value set here is always replaced before it is used.
     */
    private static String savedStorageName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+
            System.currentTimeMillis();
    private RelativeLayout ll_camera_before;
    private CameraRecordGLSurfaceView myGLSurfaceView;
    private ImageView btn_camera_take_picture;
    private ImageView btn_camera_flash;
    /**
     * Filter string applied to the live preview and passed to takePicture. The beauty button
     * toggles it between this value and an empty string, and onResume and onBackPressed re-apply
     * it.
     */
    private String beautifyConfig = "@beautify face 1";
    private boolean isBeautify = true;
    private boolean isVideoMode = false;
    private RelativeLayout ll_camera_after;
    private Button btn_camera_return;
    private ImageView btn_camera_confirm;
    private ImageView btn_camera_download;
    private ConstraintLayout ll_camera_download_complete;
    private TextView tv_camera_download_complete;
    private VideoPlayerGLSurfaceView myVideoPlayerView;
    private ImageGLSurfaceView myImagePlayerView;
    private Bitmap imageBitmap;
    /**
     * Stays true until the first createOver callback reads the supported picture sizes without
     * error. While it is true, onResume does not re-apply the filter.
     */
    boolean pendingCameraInit = true;
    /**
     * Index into mFlashModelList. Index 0 is "off", and the flash button cycles the index.
     */
    private int flashModeIndex = 0;
    private String[] mFlashModelList = {"off", "on"};
    /**
     * Number of 100 ms timer ticks recorded so far, so 10 ticks make one second. endRecordingOK
     * reads it to decide whether the clip is long enough, which is why several callers save and
     * restore it around resetProgress.
     */
    private int currentProgress = 0;
    private boolean isVIPuser = false;
    private String m_id, m_r_id, dy_id;
    private ImageView btn_camera_beauty_filter;
    private ImageView btn_camera_finish;
    private LinearLayout ll_camera_after_stp2_editText;
    private ConstraintLayout ll_camera_after_stp2_confirm;
    private ImageView btn_camera_switch;
    private TextView tv_camera_hint;
    private EditText et_camera_content;

    private Timer timer;
    private NumberProgressBar videoProgress;
    private ConstraintLayout ll_unreach_3ec;
    private TextView tv_ll_unreach_3ec_confirm;
    private RelativeLayout rl_camera_hint_video;
    private TextView tv_sec;
    private ImageView iv_oval;
    /**
     * Gates the shutter click and the tap on the camera surface. It is false during the recording
     * countdown and while a preview is shown, and true otherwise.
     */
    private boolean shootingVideo=true;
    private TextView tv_countdown;

    @Override
    protected void onCreate(Bundle savedInstanceStore) {
        super.onCreate(savedInstanceStore);
        setContentView(R.layout.activity_hlfile_up_load_v2);
        Intent intent = getIntent();
        m_id = intent.getStringExtra("m_id");
        m_r_id = intent.getStringExtra("m_r_id");
        dy_id = intent.getStringExtra("dy_id");
        // getUserType() must not return null here, because equals is called on its result.
        if (UserSession.getUserType().equals("1")){
            isVIPuser=true;
        }
        bindViews();
        checkPermissions();
    }

    /**
     * setupCamera runs only when all three permissions are already held. Otherwise a request with
     * code 100 goes out, and its result returns through onRequestPermissionsResult to
     * onPermissionsGranted or onPermissionsDenied. The granted path calls this method again.
     */
    private void checkPermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "需要權限", 100, perms);
        }else {
            setupCamera();
        }
    }

    /**
     * Presets a 540x960 recording size, a 480x640 picture size and the current flash mode before
     * the camera surface is created. The createOver callback then refines the picture size on the
     * UI thread once the camera exists.
     */
    private void setupCamera(){
        myGLSurfaceView.presetCameraForward(false);
        myGLSurfaceView.setFitFullView(true);
        myGLSurfaceView.presetRecordingSize(540,960);
        myGLSurfaceView.setFlashLightMode(mFlashModelList[flashModeIndex]);
        myGLSurfaceView.setPictureSize(480, 640, true);
        myGLSurfaceView.setOnCreateCallback(new org.wysaid.view.CameraGLSurfaceView.OnCreateCallback() {
            @Override
            public void createOver() {
                Log.e("createOver","createOver");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(pendingCameraInit){
                            try {
                                // Takes the first supported picture size whose width is exactly
                                // 720 and pairs it with a 9:16 height. The division happens first,
                                // so for 720 this gives (720/9)*16 = 80*16 = 1280. If no size has
                                // width 720, the 480x640 preset stays.
                                List<Camera.Size> sizeList= myGLSurfaceView.cameraInstance().getParams().getSupportedPictureSizes();
                                for (Camera.Size size : sizeList){
                                    if(size.width == 720){
                                        myGLSurfaceView.presetRecordingSize(540,960);
                                        myGLSurfaceView.setPictureSize(size.width, (size.width/9)*16, true);
                                        break;
                                    }
                                }
                                // The flag is cleared before the pause and onResume, so the
                                // activity's onResume posts the filter 300 ms later. On any later
                                // createOver the flag is false, so this whole block is skipped.
                                pendingCameraInit = false;
                                myGLSurfaceView.onPause();
                                onResume();
                            }catch (Exception e){
                                // When any exception is thrown, for example while reading the
                                // camera parameters, the flag stays true and the surface is paused
                                // and resumed. The size setup is then tried again on a later
                                // createOver.
                                pendingCameraInit = true;
                                myGLSurfaceView.onPause();
                                myGLSurfaceView.onResume();
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Looks up every view, wires its listener and sets the starting visibility, so that only the
     * capture controls show at first. Some listeners use fields that are assigned further down
     * this method, such as tv_countdown and tv_camera_hint. That works because listeners run only
     * on user events after this method has returned.
     */
    private void bindViews() {
        ll_camera_before = findViewById(R.id.ll_camera_before);

        btn_camera_finish = findViewById(R.id.btn_camera_finish);
        btn_camera_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });

        videoProgress = findViewById(R.id.pb_video_progress);
        // 300 ticks at 100 ms each cap a recording at 30 seconds.
        videoProgress.setMax(300);


        myGLSurfaceView = findViewById(R.id.myGLSurfaceView);
        myGLSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the live preview acts as a shutter tap, so the throttle and the
                // stop-recording path apply to it too.
                if(shootingVideo) btn_camera_take_picture.performClick();
            }
        });
        myGLSurfaceView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press starts recording only when isRecording() is false. Returning true consumes
                // the event so no click follows.
                if(!myGLSurfaceView.isRecording()){
                    if(shootingVideo) btn_camera_take_picture.performLongClick();
                }
                return true;
            }
        });

        myVideoPlayerView = findViewById(R.id.myVideoPlayerView);
        // Media-overlay Z order lets the playback surface draw above the camera surface, which
        // stays in the layout beneath it.
        myVideoPlayerView.setZOrderMediaOverlay(true);
        myVideoPlayerView.setFitFullView(true);
        myVideoPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(et_camera_content);
            }
        });

        myImagePlayerView = findViewById(R.id.myImagePlayerView);
        myImagePlayerView.setZOrderMediaOverlay(true);
        // Re-sets the stored bitmap once the GL surface exists, so a photo assigned before the
        // surface is ready, or before it is recreated after a resume, still appears. Before any
        // photo is taken, imageBitmap is null.
        myImagePlayerView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
            @Override
            public void surfaceCreated() {
                Log.e("myImagePlayerView","surfaceCreated");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myImagePlayerView.setImageBitmap(imageBitmap);
                    }
                });
            }
        });
        myImagePlayerView.setDisplayMode(ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FILL);
        myImagePlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(et_camera_content);
            }
        });

        btn_camera_take_picture = findViewById(R.id.btn_camera_take_picture);
        btn_camera_take_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!shootingVideo)return;
                // The throttle is checked before isRecording(), so it applies to the stop path as well as to
                // taking a picture.
                if(!ShutterThrottle.canCapture()) return;
                if(!myGLSurfaceView.isRecording()){
                    myGLSurfaceView.takePicture(new org.wysaid.view.CameraGLSurfaceView.TakePictureCallback() {
                        @Override
                        public void takePictureOK(final Bitmap bmp) {
                            // A null bitmap means the capture failed and only produces a toast. A
                            // real bitmap switches isVideoMode to false, so download, upload and
                            // onDestroy use imagePath.
                            if(bmp != null){
                                isVideoMode = false;
                                AppStorage.saveBitmap(bmp);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Kept in a field so that surfaceCreated and onResume can
                                        // re-apply the bitmap and size the view to it.
                                        imageBitmap = bmp;
                                        myImagePlayerView.setVisibility(View.VISIBLE);
                                        
                                        myImagePlayerView.setImageBitmap(bmp);
                                        showPreviewState();
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(HLFileUpLoadChatRoomActivity.this, "拍照失敗", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }, null, beautifyConfig, 1, true);
                }else{
                    stopRecording();
                }
            }
        });
        // A long press that arrives while isRecording() is false hides the side controls, enlarges
        // the shutter and starts a 3.5 second countdown, and recording begins only when the
        // countdown finishes. A long press during a recording changes nothing but is still
        // consumed.
        btn_camera_take_picture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(!myGLSurfaceView.isRecording()){
                    btn_camera_flash.setVisibility(View.GONE);
                    btn_camera_switch.setVisibility(View.GONE);
                    btn_camera_beauty_filter.setVisibility(View.INVISIBLE);
                    btn_camera_finish.setVisibility(View.INVISIBLE);


                    btn_camera_take_picture.setBackgroundResource(R.drawable.videov3);
                    Resources r = getResources();
                    // Converts 77.3 dp to pixels, rounding by adding 0.5 before the cast. At
                    // density 2.0 this gives 77.3*2 + 0.5 = 155.1, which becomes 155 px.
                    int px = (int)(77.3f * r.getDisplayMetrics().density + 0.5f);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn_camera_take_picture.getLayoutParams();
                    params.height =px;
                    params.width =px;
                    btn_camera_take_picture.setLayoutParams(params);
                    tv_camera_hint.setVisibility(View.INVISIBLE);
                    // While this is false, taps on the shutter or on the preview are ignored, so
                    // the countdown cannot be cut short by a tap.
                    shootingVideo=false;
                    tv_countdown.setVisibility(View.VISIBLE);
                    // onTick receives the remaining milliseconds, and the integer division shows
                    // whole seconds. For example, 3500 shows 3 and 2500 shows 2, so the label
                    // counts down before onFinish fires.
                    cdt = new CountDownTimer(3500, 1000) {
                        @Override
                        public void onTick(long l) {
                            tv_countdown.setText(String.valueOf(l/1000));
                        }
                        @Override
                        public void onFinish() {
                            tv_countdown.setText("");
                            // Clearing cdt tells onPause that the countdown is over, so from here
                            // on it treats the screen as recording rather than counting down.
                            cdt = null;
                            // Re-enables the shutter. Because isRecording() is true once recording
                            // starts, the next tap goes to stopRecording rather than takePicture.
                            shootingVideo=true;
                            tv_countdown.setVisibility(View.GONE);
                            rl_camera_hint_video.setVisibility(View.VISIBLE);
                            tv_sec.setText("0 sec.");


                            tv_camera_download_complete.setText("開始錄影");
                            ll_camera_download_complete.setVisibility(View.VISIBLE);
                            // The start banner is hidden again after 1000 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ll_camera_download_complete.setVisibility(View.GONE);
                                }
                            }, 1000);
                            String recordPath = AppStorage.getStorageDirectory()+"/smeeth.mp4";
                            // The recording goes to the same fixed file as videoPath. UI changes
                            // in the result callback go through runOnUiThread.
                            myGLSurfaceView.startRecording(recordPath, new CameraRecordGLSurfaceView.StartRecordingCallback() {
                                @Override
                                public void startRecordingOver(final boolean success) {
                                    if(success){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                videoProgress.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
                                                videoProgress.setVisibility(View.VISIBLE);
                                                // Each recording gets a new Timer, and resetProgress
                                                // cancels it. The task fires every 100 ms with no
                                                // initial delay on the timer's own thread, and every
                                                // UI change is posted back to the UI thread.
                                                timer = new Timer();
                                                currentProgress=0;
                                                timer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The counter and the bar advance together. At 100
                                                                // ticks, which is 10 seconds, the bar turns pink to
                                                                // mark that the minimum length has been reached.
                                                                currentProgress++;
                                                                videoProgress.incrementProgressBy(1);
                                                                if(videoProgress.getProgress() >= 100){
                                                                    videoProgress.setReachedBarColor(Color.rgb(255,90,149));
                                                                }
                                                                // At 300 ticks, or 30 seconds, the recording stops
                                                                // on its own. resetProgress zeroes currentProgress
                                                                // and cancels the timer, so the count is saved and
                                                                // restored first. That lets endRecordingOK see 300
                                                                // and take the preview path, while performClick goes
                                                                // through the throttle into stopRecording.
                                                                if(videoProgress.getProgress() == 300){
                                                                    int tempCurrentProgress = currentProgress;
                                                                    resetProgress();
                                                                    currentProgress=tempCurrentProgress;
                                                                    btn_camera_take_picture.performClick();

                                                                }
                                                                // Blinks the indicator in 5-tick steps: ticks 0 to 4
                                                                // visible, 5 to 9 hidden, 10 to 14 visible again,
                                                                // which is 500 ms on and 500 ms off.
                                                                if(((currentProgress/5)%2)==0){
                                                                    iv_oval.setVisibility(View.VISIBLE);
                                                                }else{
                                                                    iv_oval.setVisibility(View.INVISIBLE);
                                                                }
                                                                // Whole seconds from ticks, for example 57 ticks
                                                                // shows "5 sec.".
                                                                tv_sec.setText(String.valueOf(currentProgress/10)+" sec.");
                                                            }
                                                        });
                                                    }
                                                }, 0, 100);
                                            }
                                        });
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(HLFileUpLoadChatRoomActivity.this, "開始錄影失敗!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }.start();

                }
                return true;
            }
        });

        btn_camera_switch = findViewById(R.id.btn_camera_switch);
        // After the switch, the flash button shows only when isCameraBackForward() is true, and
        // the switch icon changes to match.
        btn_camera_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myGLSurfaceView.switchCamera();
                if(myGLSurfaceView.isCameraBackForward()){
                    btn_camera_flash.setVisibility(View.VISIBLE);
                    btn_camera_switch.setBackgroundResource(R.drawable.frontlensv3);

                }else{
                    btn_camera_flash.setVisibility(View.INVISIBLE);
                    btn_camera_switch.setBackgroundResource(R.drawable.mainlensv3);
                }

            }
        });

        btn_camera_beauty_filter = findViewById(R.id.btn_camera_beauty_filter);
        // Toggles between no filter and the beauty filter. beautifyConfig is updated alongside, so
        // takePicture and later re-application use the same choice as the live preview.
        btn_camera_beauty_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isBeautify){
                    myGLSurfaceView.setFilterWithConfig("");
                    beautifyConfig = "";
                    btn_camera_beauty_filter.setBackgroundResource(R.drawable.filterclosev3);
                }else{
                    myGLSurfaceView.setFilterWithConfig("@beautify face 1");
                    beautifyConfig = "@beautify face 1";
                    btn_camera_beauty_filter.setBackgroundResource(R.drawable.filterv3);
                }
                isBeautify = !isBeautify;
            }
        });

        btn_camera_flash = findViewById(R.id.btn_camera_flash);
        btn_camera_flash.setVisibility(View.INVISIBLE);
        // Cycles the index modulo the list length, so it goes 0, 1, 0, and sets the icon to match.
        // The button starts invisible and is shown only for the back camera.
        btn_camera_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ++flashModeIndex;
                flashModeIndex = flashModeIndex % mFlashModelList.length;
                myGLSurfaceView.setFlashLightMode(mFlashModelList[flashModeIndex]);
                if(flashModeIndex == 0){
                    btn_camera_flash.setBackgroundResource(R.drawable.flashclosev3);
                }else{
                    btn_camera_flash.setBackgroundResource(R.drawable.flashv3);
                }
            }
        });

        ll_camera_after = findViewById(R.id.ll_camera_after);
        ll_camera_after.setVisibility(View.GONE);

        btn_camera_return = findViewById(R.id.btn_camera_return);
        // Routes to onBackPressed, so the return button unwinds the same way as the system back
        // key.
        btn_camera_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btn_camera_confirm = findViewById(R.id.btn_camera_confirm);
        btn_camera_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Moves the preview on to the caption and upload step.
               showConfirmState();

            }
        });
        ll_camera_download_complete = findViewById(R.id.ll_camera_download_complete);
        tv_camera_download_complete = findViewById(R.id.tv_camera_download_complete);
        btn_camera_download = findViewById(R.id.btn_camera_download_file);
        // Saves a copy of the current capture into the public Downloads folder under a timestamp
        // name ending in .mp4 or .jpg. isVideoMode picks both the source path and the extension.
        // The name is rebuilt on every click, so repeated saves get distinct names.
        btn_camera_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVideoMode){
                    savedStorageName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+
                            System.currentTimeMillis();
                    String newVideoPath = savedStorageName+".mp4";
                    try {
                        Downloader downloader = new Downloader();
                        downloader.setCallback(new Downloader.DownloadCallback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_camera_download_complete.setText("影片下載完成");
                                        ll_camera_download_complete.setVisibility(View.VISIBLE);
                                        // The button stays unclickable for the 2.5 seconds the
                                        // banner shows, and the delayed runnable restores both.
                                        btn_camera_download.setClickable(false);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ll_camera_download_complete.setVisibility(View.GONE);
                                                btn_camera_download.setClickable(true);
                                            }
                                        }, 2500);

                                        downloader.setCallback(null);
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(HLFileUpLoadChatRoomActivity.this, "影片下載失敗，錯誤資訊:"+error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

                        // Passes the context, the fixed capture path as source and the new
                        // timestamp name as destination. An IOException thrown by this setup is
                        // reported in a toast along with its message.
                        downloader.download(HLFileUpLoadChatRoomActivity.this, videoPath, newVideoPath);

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(HLFileUpLoadChatRoomActivity.this, "影片下載失敗，錯誤資訊:"+e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    savedStorageName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+
                            System.currentTimeMillis();
                    String newImagePath = savedStorageName+".jpg";
                    try {
                        Downloader downloader = new Downloader();
                        downloader.setCallback(new Downloader.DownloadCallback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_camera_download_complete.setText("圖片下載完成");
                                        ll_camera_download_complete.setVisibility(View.VISIBLE);
                                        btn_camera_download.setClickable(false);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ll_camera_download_complete.setVisibility(View.GONE);
                                                btn_camera_download.setClickable(true);
                                            }
                                        }, 2500);

                                        downloader.setCallback(null);
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(HLFileUpLoadChatRoomActivity.this, "圖片下載失敗，錯誤資訊:"+error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        // Same as the video branch, but with imagePath as the source and a .jpg
                        // name.
                        downloader.download(HLFileUpLoadChatRoomActivity.this, imagePath, newImagePath);

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(HLFileUpLoadChatRoomActivity.this, "圖片下載失敗，錯誤資訊:"+e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        btn_camera_download.setVisibility(View.GONE);

        ll_camera_after_stp2_editText = findViewById(R.id.ll_camera_editText);
        ll_camera_after_stp2_editText.setVisibility(View.GONE);

        et_camera_content = findViewById(R.id.et_camera_content);
        et_camera_content.setVisibility(View.INVISIBLE);

        // Losing focus hides the soft keyboard, as do taps on either preview surface.
        et_camera_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    hideKeyboard(view);
                }

            }
        });


        ll_camera_after_stp2_confirm = findViewById(R.id.ll_camera_after_stp2_confirm);
        // Hides the preview panels and opens the upload dialog. The bundle carries the capture
        // path, type "1" for video or "2" for image, the caption text, m_r_id and dy_id.
        ll_camera_after_stp2_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_camera_after.setVisibility(View.GONE);
                ll_camera_after_stp2_editText.setVisibility(View.GONE);
                ll_camera_after_stp2_confirm.setVisibility(View.GONE);
                UploadFragment uploadFragment = new UploadFragment();
                Bundle bundle = new Bundle();
                String filePath;
                String type;
                if (isVideoMode == true){
                    filePath = videoPath;
                    type = "1";
                }else {
                    filePath = imagePath;
                    type = "2";
                }
                bundle.putString("path", filePath);
                bundle.putString("title", et_camera_content.getText().toString());
                bundle.putString("type", type);
                bundle.putString("m_r_id", m_r_id);
                bundle.putString("dy_id", dy_id);
                uploadFragment.setUploadListener(new UploadFragment.UploadListener() {
                    @Override
                    public void onUploadFinished(String message) {
                        // Leaves the preview through onBackPressed, which returns to the capture
                        // state, and then shows the listener's message in the banner for 2.5
                        // seconds.
                        onBackPressed();
                        tv_camera_download_complete.setText(message);
                        ll_camera_download_complete.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ll_camera_download_complete.setVisibility(View.GONE);
                            }
                        }, 2500);
                    }

                    @Override
                    public void onUploadCancelled() {
                        // Cancelling brings back the caption and confirm rows that the click hid;
                        // ll_camera_after stays hidden.
                        ll_camera_after_stp2_editText.setVisibility(View.VISIBLE);
                        ll_camera_after_stp2_confirm.setVisibility(View.VISIBLE);
                    }
                });
                uploadFragment.setArguments(bundle);
                uploadFragment.show(getFragmentManager(),"");

            }
        });
        ll_camera_after_stp2_confirm.setVisibility(View.GONE);
        ll_unreach_3ec = findViewById(R.id.ll_unreach_3ec);
        tv_ll_unreach_3ec_confirm = findViewById(R.id.tv_ll_unreach_3ec_confirm);
        // Dismisses the notice for a clip that was too short. It restores the capture controls and
        // re-enables the shutter, which stopRecording disabled, at its normal size.
        tv_ll_unreach_3ec_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_unreach_3ec.setVisibility(View.GONE);
                if(myGLSurfaceView.isCameraBackForward()){
                    btn_camera_flash.setVisibility(View.VISIBLE);
                }else{
                    btn_camera_flash.setVisibility(View.INVISIBLE);
                }
                btn_camera_finish.setVisibility(View.VISIBLE);
                tv_camera_hint.setVisibility(View.VISIBLE);
                rl_camera_hint_video.setVisibility(View.GONE);
                btn_camera_beauty_filter.setVisibility(View.VISIBLE);

                btn_camera_switch.setVisibility(View.VISIBLE);
                btn_camera_take_picture.setEnabled(true);
                btn_camera_take_picture.setBackgroundResource(R.drawable.shootingv3);
                Resources r = getResources();
                // 68.67 dp at density 3.0 is 68.67*3 + 0.5 = 206.51, which truncates to 206 px.
                int px = (int)(68.67f * r.getDisplayMetrics().density + 0.5f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn_camera_take_picture.getLayoutParams();
                params.height =px;
                params.width =px;
                btn_camera_take_picture.setLayoutParams(params);

            }
        });
        tv_camera_hint = findViewById(R.id.tv_camera_hint);
        rl_camera_hint_video = findViewById(R.id.rl_camera_hint_video);
        iv_oval = findViewById(R.id.iv_oval);
        tv_sec = findViewById(R.id.tv_sec);
        tv_countdown = findViewById(R.id.tv_countdown);
    }

    /**
     * Ends the recording asynchronously. On the UI thread, a clip under 100 ticks, which is 10
     * seconds, shows the too-short notice and disables the shutter; a longer one opens the video
     * preview. Because the decision reads currentProgress, every caller must leave the real count
     * in place.
     */
    private void stopRecording(){
        myGLSurfaceView.endRecording(new CameraRecordGLSurfaceView.EndRecordingCallback() {
            @Override
            public void endRecordingOK() {
                // Set even for a clip that is too short, so onDestroy then targets videoPath.
                isVideoMode = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(currentProgress < 100) {
                            resetProgress();
                            ll_unreach_3ec.setVisibility(View.VISIBLE);
                            btn_camera_take_picture.setEnabled(false);
                        }else {
                            resetProgress();
                            myVideoPlayerView.setVisibility(View.VISIBLE);
                            myVideoPlayerView.onResume();
                            showPreviewState();
                            // The video URI is set on a separate thread. The prepared callback
                            // starts playback, and the completion callback starts it again, so the
                            // preview loops until back is pressed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    myVideoPlayerView.setVideoUri(Uri.parse(videoPath), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                        @Override
                                        public void playPrepared(MediaPlayer mediaPlayer) {
                                            mediaPlayer.start();
                                        }
                                    }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                        @Override
                                        public void playComplete(MediaPlayer mediaPlayer) {
                                            mediaPlayer.start();
                                        }

                                        @Override
                                        public boolean playFailed(MediaPlayer mediaPlayer, int i, int i1) {
                                            Log.e("playFailed", "playFailed");
                                            return false;
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
            }
        });
    }

    /**
     * Puts the screen back into capture mode. It restores the controls and the normal shutter
     * size, clears the caption, hides the video hint and sets shootingVideo back to true. The
     * flash button shows only when isCameraBackForward() is true.
     */
    private void resetToCaptureState(){
        ll_camera_before.setVisibility(View.VISIBLE);
        btn_camera_switch.setVisibility(View.VISIBLE);
        btn_camera_finish.setVisibility(View.VISIBLE);
        if(myGLSurfaceView.isCameraBackForward()){
            btn_camera_flash.setVisibility(View.VISIBLE);
        }else{
            btn_camera_flash.setVisibility(View.INVISIBLE);
        }
        btn_camera_download.setVisibility(View.GONE);
        ll_camera_after.setVisibility(View.GONE);
        ll_camera_after_stp2_editText.setVisibility(View.GONE);
        et_camera_content.setText("");
        btn_camera_beauty_filter.setVisibility(View.VISIBLE);
        ll_camera_after_stp2_confirm.setVisibility(View.GONE);
        btn_camera_take_picture.setBackgroundResource(R.drawable.shootingv3);
        Resources r = getResources();
        int px = (int)(68.67f * r.getDisplayMetrics().density + 0.5f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn_camera_take_picture.getLayoutParams();
        params.height =px;
        params.width =px;
        btn_camera_take_picture.setLayoutParams(params);
        tv_camera_hint.setVisibility(View.VISIBLE);
        rl_camera_hint_video.setVisibility(View.GONE);
        shootingVideo=true;
        tv_countdown.setVisibility(View.GONE);
    }


    /**
     * Hides the capture controls and shows the preview panel. performClick on the confirm button
     * runs showConfirmState straight away, so the preview opens directly on the caption step.
     * Clearing shootingVideo stops taps on the camera surface from capturing again.
     */
    private void showPreviewState(){
        ll_camera_before.setVisibility(View.GONE);
        btn_camera_switch.setVisibility(View.GONE);
        btn_camera_flash.setVisibility(View.GONE);
        btn_camera_confirm.setVisibility(View.VISIBLE);
        btn_camera_download.setVisibility(View.VISIBLE);
        ll_camera_after.setVisibility(View.VISIBLE);
        btn_camera_confirm.performClick();
        shootingVideo=false;
    }
    /**
     * Shows the save button, the caption field and the upload confirm row, and hides the confirm
     * button itself.
     */
    private void showConfirmState(){
        btn_camera_download.setVisibility(View.VISIBLE);
        btn_camera_confirm.setVisibility(View.INVISIBLE);
        ll_camera_after_stp2_editText.setVisibility(View.VISIBLE);
        et_camera_content.setVisibility(View.VISIBLE);
        ll_camera_after_stp2_confirm.setVisibility(View.VISIBLE);
    }

    /**
     * Zeroes the tick count, cancels the timer if there is one, and returns the bar to 0, to its
     * orange colour and to hidden. Callers that still need the clip length save currentProgress
     * and restore it afterwards.
     */
    private void resetProgress(){
        currentProgress = 0;
        if(timer != null) timer.cancel();
        videoProgress.setProgress(0);
        videoProgress.setReachedBarColor(Color.rgb(255,155,96));
        videoProgress.setVisibility(View.GONE);
    }

    /**
     * Uses the window token of the given view to close the soft keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    public void onBackPressed() {
        // Back steps out of the current state in a fixed order: first when isRecording() is true, then from
        // a video preview, then from an image preview. Only when none of these applies does it
        // leave the activity.
        if(myGLSurfaceView.isRecording()){
            stopRecording();
            // stopRecording completes asynchronously and reads currentProgress there, so the count
            // survives the reset here.
            int tempCurrentProgress = currentProgress;
            resetProgress();
            currentProgress=tempCurrentProgress;
        }
        else if(myVideoPlayerView.getVisibility() == View.VISIBLE){
            // The player is released and paused before returning to capture, and the chosen filter
            // is applied again to the live preview.
            myVideoPlayerView.release();
            myVideoPlayerView.onPause();
            myVideoPlayerView.setVisibility(View.GONE);
            resetToCaptureState();
            if(myGLSurfaceView.isCameraBackForward()){
                btn_camera_flash.setVisibility(View.VISIBLE);
                btn_camera_switch.setVisibility(View.VISIBLE);
            }else{
                btn_camera_flash.setVisibility(View.INVISIBLE);
                btn_camera_switch.setVisibility(View.VISIBLE);
            }
            myGLSurfaceView.setFilterWithConfig(beautifyConfig);
        }
        else if(myImagePlayerView.getVisibility()==View.VISIBLE){
            // Same unwinding as for video, but there is no player to release.
            myImagePlayerView.setVisibility(View.GONE);
            resetToCaptureState();
            if(myGLSurfaceView.isCameraBackForward()){
                btn_camera_flash.setVisibility(View.VISIBLE);
                btn_camera_switch.setVisibility(View.VISIBLE);
            }else{
                btn_camera_flash.setVisibility(View.INVISIBLE);
                btn_camera_switch.setVisibility(View.VISIBLE);
            }
            myGLSurfaceView.setFilterWithConfig(beautifyConfig);
        }
        else{
            // stopPreview() is called before super.onBackPressed() finishes the activity.
            myGLSurfaceView.stopPreview();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Resumes all three surfaces. The filter is re-applied after 300 ms only once the initial
        // camera setup has succeeded.
        super.onResume();
        myGLSurfaceView.onResume();
        if(!pendingCameraInit) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   myGLSurfaceView.setFilterWithConfig(beautifyConfig);
                }
            }, 300);
        }

        myVideoPlayerView.onResume();
        myImagePlayerView.onResume();
        // When a photo exists, the image surface is told the bitmap's own width and height, so the
        // preview is laid out to it after a resume.
        myImagePlayerView.setPadding(0, 0 , 0, 0);
        if(imageBitmap != null){
            myImagePlayerView.onSurfaceChanged(null, imageBitmap.getWidth(), imageBitmap.getHeight());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing during the countdown cancels it and restores the capture UI, so that recording
        // never starts in the background.
        if(cdt!=null){cdt.cancel();cdt=null;resetToCaptureState();}
        // Leaving while isRecording() is true ends the recording through the shutter's click handler. It
        // also stops the progress timer before the surfaces are paused.
        if(myGLSurfaceView.isRecording()){
            btn_camera_take_picture.performClick();
            int tempCurrentProgress = currentProgress;
            resetProgress();
            currentProgress=tempCurrentProgress;
        }
        // The surfaces are paused and both players released only after any running recording has
        // been told to stop.
        myGLSurfaceView.onPause();
        myVideoPlayerView.release();
        myVideoPlayerView.onPause();
        myImagePlayerView.release();
        myImagePlayerView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Deletes only the file for the current mode. For example, after a video followed by a
        // photo, isVideoMode is false, so only the jpg path is removed. A failed delete is just
        // logged.
        String choicePath = isVideoMode ?videoPath:imagePath;
        File file = new File(choicePath);
        if(file.exists()) {
            if(file.delete()){
                Log.e("onDestroy","file Deleted :" + file.getPath());
            }else{
                Log.e("onDestroy","file not Deleted :" + file.getPath());
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the app settings screen runs the permission check again.
        if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE){
            checkPermissions();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lets EasyPermissions route the result to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "權限已開啟", Toast.LENGTH_SHORT).show();

        // Runs the check again: setupCamera follows only if all three permissions are now held,
        // otherwise the request is made again.
        checkPermissions();

    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The dialog is created only when some permission is permanently denied; otherwise a
        // denial does nothing here.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            new PermissionRationaleDialog(this, perms);
        }

    }

    public static class ShutterThrottle {
        /**
         * Static, so one timestamp is shared by every instance of the activity for as long as the
         * class stays loaded.
         */
        private static long lastCaptureTime = 0;
        // Returns false when called again within 1.5 seconds of the previous call.
        public static boolean canCapture() {
            long now = System.currentTimeMillis();
            boolean canCapture = (now - lastCaptureTime) >= 1500;
            // The timestamp is updated on every call, including rejected ones. Taps at 0, 1000 and
            // 2000 ms return true, false and false, because each gap is only 1000 ms; a capture
            // needs 1500 ms without any call.
            lastCaptureTime = now;
            return canCapture;
        }
    }

}
