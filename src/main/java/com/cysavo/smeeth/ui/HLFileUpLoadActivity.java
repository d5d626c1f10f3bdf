/*
 * Runs a capture screen: a tap takes a photo, and a long press starts a three-second countdown and
 * then records video. The result is previewed and can be copied to the public Downloads folder, or
 * handed with a title and an optional cropped thumbnail to a PublishFragment. onCreate wires every
 * listener in initViews, then gates initCamera behind camera, audio and storage permissions
 * through EasyPermissions. Button handlers, the recording timer and the lifecycle methods share
 * captureEnabled, recordedTicks, filterConfig and isVideoRecorded. The last of these picks which
 * fixed file, videoPath or imagePath, download, publish and onDestroy use.
 */
package com.cysavo.smeeth.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.AppStorage;
import com.cysavo.smeeth.logic.Downloader;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.wysaid.view.CameraRecordGLSurfaceView;
import org.wysaid.view.ImageGLSurfaceView;
import org.wysaid.view.VideoPlayerGLSurfaceView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that results forwarded from
 * onRequestPermissionsResult come back as onPermissionsGranted or onPermissionsDenied on this
 * activity.
 */
public class HLFileUpLoadActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {


    /**
     * Passed to takePicture and reapplied with setFilterWithConfig after each camera restart. The
     * beauty button switches it between this value and the empty string and gives the live preview
     * the same value, so photos match what the preview shows.
     */
    private String filterConfig="@beautify face 1";
    private boolean beautyEnabled = true;     // 美肌開關狀態

    /**
     * Set false by a successful photo and true by every ended recording, including one too short
     * to keep. Download, publish and onDestroy read it to choose between videoPath and imagePath.
     */
    private boolean isVideoRecorded = false;

    /**
     * Resolved once when the class loads. Each recording is started at a path built from the same
     * expression, so the player, download and publish steps all read this one file.
     */
    private static String videoPath= AppStorage.getStorageDir()+"/smeeth.mp4";
    private static String imagePath= AppStorage.getStorageDir()+"/smeeth.jpg";
    /**
     * Recomputed with a fresh millisecond timestamp on each download click before the extension is
     * added, so each saved copy gets its own name, such as <millis>.mp4.
     */
    private static String downloadBasePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + System.currentTimeMillis(); //download/timestamp

    /**
     * Drives the 100 ms recording ticks. A new one is created for each recording, and
     * resetProgress cancels it.
     */
    private Timer progressTimer;

    private ConstraintLayout rootLayout;
    /**
     * Both values are filled after the first layout pass. editTextWindowY is the title layout's
     * window Y, which showTitleInput moves the layout back to.
     */
    private int rootHeight, editTextWindowY;
    private CameraRecordGLSurfaceView cameraView;
    private VideoPlayerGLSurfaceView videoPlayerView;
    private ImageGLSurfaceView imagePlayerView;
    /**
     * The last captured photo. The image surface's creation callback and onResume both redraw from
     * it, so it is set before the preview is shown.
     */
    private Bitmap capturedBitmap;
    private ConstraintLayout downloadCompleteLayout, confirmStepLayout, unreachLayout;
    private TextView downloadCompleteText, unreachConfirmText;
    private ImageView flashButton, switchCameraButton, beautyFilterButton, takePictureButton, finishButton, downloadButton, confirmButton;
    private RelativeLayout beforeLayout, afterLayout;
    private Button returnButton;
    /**
     * Index into flashModes, starting at 0 (off). The flash button advances it modulo the array
     * length.
     */
    private int flashIndex=0;
    /**
     * Stays true until a camera-creation callback has finished choosing a picture size. While it
     * is true, onResume skips reapplying the filter.
     */
    boolean firstSetup=true;
    private String[] flashModes = {
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_ON,
    };
    private NumberProgressBar videoProgressBar;
    /**
     * Recording length in 100 ms timer ticks, so 100 ticks is 10 s. startRecording's end callback
     * compares it with 100 to reject short videos, so every caller that runs resetProgress before
     * that callback saves and restores it.
     */
    private int recordedTicks=0;
    private LinearLayout editTextLayout;
    private EditText contentEditText;
    private TextView hintText, countdownText, secondsText;
    private RelativeLayout hintVideoLayout;
    private ImageView ovalIndicator;

    /**
     * Read from the "if_from_chatroom" intent extra. When true, the confirm button, which
     * showResultPreview clicks by itself, finishes the activity instead of opening title input.
     */
    private boolean fromChatroom = false;
    /**
     * Cropped thumbnail returned by UCrop. showResultPreview clears it, onActivityResult sets it
     * later, and it is sent as the "thumbnail" argument, or as an empty string when absent.
     */
    private Uri thumbnailUri = null;
    private CountDownTimer countdownTimer; // 倒數計時器
    /**
     * False during the video countdown and the result preview. The tap and long-press handlers on
     * both the preview and the capture button check it.
     */
    private boolean captureEnabled = true; // 拍照按鈕是否啟用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hlfile_up_load_v2);

        // 是否從聊天室進入
        fromChatroom = getIntent().getBooleanExtra("if_from_chatroom", false);

        // initViews must come first, because requestCameraPermissions calls initCamera at once
        // when permissions are already held, and initCamera uses the cameraView found there.
        initViews();
        requestCameraPermissions();
    }

    private void requestCameraPermissions(){

        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // If any of the three is missing, they are requested with code 100, and a grant comes back
        // through onPermissionsGranted, which calls this method again. initCamera runs only from
        // the branch where all three are held.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "需要權限", 100, perms);
        } else {
            initCamera();
        }
    }



    /**
     * Presets camera view options before its surface is created, then registers a creation
     * callback that picks a picture size from the hardware's list on the first creation and
     * restarts the view.
     */
    private void initCamera(){

        cameraView.presetCameraForward(false);
        cameraView.setFitFullView(true);

        cameraView.presetRecordingSize(540,960);
        // 指定預設閃光燈模式
        cameraView.setFlashLightMode(flashModes[flashIndex]);
        // Initial picture size, replaced in the creation callback when the camera lists a size 720
        // pixels wide.
        cameraView.setPictureSize(480, 640, true);
        cameraView.setOnCreateCallback(new org.wysaid.view.CameraGLSurfaceView.OnCreateCallback() {
            @Override
            public void createOver() {
                Log.e("createOver","createOver");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("iffirstSetup",String.valueOf(firstSetup));
                        // Only creations while firstSetup is true adjust sizes; later creations
                        // after a pause and resume skip this block.
                        if(firstSetup){
                            try {
                                Camera.Parameters cameraParams = cameraView.cameraInstance().getParams();
                                List<Camera.Size> supportedSizes = cameraParams.getSupportedPictureSizes();
                                for (Camera.Size size : supportedSizes) {
                                    // The first supported size 720 wide sets a 9:16 picture size:
                                    // 720/9*16 in integer math is 80*16 = 1280, giving 720x1280.
                                    // If no size is 720 wide, the 480x640 preset stays.
                                    if (size.width == 720) {
                                        cameraView.presetRecordingSize(540,960);
                                        cameraView.setPictureSize(size.width, size.width/9*16, true);
                                        break;
                                    }
                                }
                                // firstSetup goes false before the restart, so the activity's
                                // onResume, called directly next, also reapplies filterConfig
                                // after 300 ms. The pause followed by that resume restarts the
                                // camera view after the size change.
                                firstSetup=false;
                                cameraView.onPause();
                                onResume();
                            } catch (Exception e) {
                                // On any exception firstSetup stays true and the view is paused
                                // and resumed, so the same setup is tried again if another
                                // creation callback arrives.
                                firstSetup=true;
                                cameraView.onPause();
                                cameraView.onResume();
                            }

                        }
                    }
                });
            }
        });
    }




    /**
     * Finds every view and attaches its listener. The listeners read fields such as hintText and
     * countdownText only when they fire, after this method has returned, which is why those fields
     * can be looked up at the end.
     */
    private void initViews() {

        // Before
        beforeLayout =  findViewById(R.id.ll_camera_before);

        finishButton = findViewById(R.id.btn_camera_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoProgressBar =findViewById(R.id.pb_video_progress);
        cameraView = findViewById(R.id.myGLSurfaceView);
        // Tapping the live preview acts like tapping the capture button, but only while
        // captureEnabled is true.
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(captureEnabled) {
                    takePictureButton.performClick();
                }
            }
        });
        cameraView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When isRecording() is true the long press is consumed and does nothing.
                if(cameraView.isRecording()) return true;
                // A long press on the preview forwards to the capture button's long-press handler,
                // which starts the video countdown.
                if(captureEnabled) {
                    takePictureButton.performLongClick();
                }
                return true;
            }
        });
        // setZOrderMediaOverlay places this surface above the camera's surface, so the recorded
        // video draws over the live preview; the image view below does the same for photos.
        videoPlayerView = findViewById(R.id.myVideoPlayerView);
        videoPlayerView.setZOrderMediaOverlay(true);
        videoPlayerView.setFitFullView(true);
        videoPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(contentEditText);
            }
        });
        imagePlayerView = findViewById(R.id.myImagePlayerView);
        imagePlayerView.setZOrderMediaOverlay(true);
        // The image surface can be created after setImageBitmap was first called, so on creation
        // the stored capturedBitmap is set again on the UI thread.
        imagePlayerView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
            @Override
            public void surfaceCreated() {
                Log.e("myImagePlayerView","surfaceCreated");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imagePlayerView.setImageBitmap(capturedBitmap);
                    }
                });
            }

        });

        imagePlayerView.setDisplayMode(ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FILL);

        imagePlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(contentEditText);
            }
        });
        takePictureButton = findViewById(R.id.btn_camera_take_picture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are rejected while captureEnabled is false, and also, through
                // ClickThrottle, when they come within 1.5 s of the previous call.
                if(!captureEnabled) return;
                if(!ClickThrottle.allowClick()) return; // 防連點
                // When isRecording() is false a photo is taken with the current filter. Otherwise
                // startRecording() is called.
                if(!cameraView.isRecording()) {
                // The photo is taken with the current filterConfig. The callback's view updates
                // are posted with runOnUiThread.
                cameraView.takePicture(new org.wysaid.view.CameraGLSurfaceView.TakePictureCallback() {
                    @Override
                    public void takePictureOK(final Bitmap bmp) {
                        if(bmp != null){
                            isVideoRecorded = false;
                            // The bitmap is saved to storage before the thread switch. The
                            // returned path feeds the crop screen, while the preview shows the
                            // bitmap itself.
                            final String pathOfImage =AppStorage.saveBitmap(bmp);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    capturedBitmap = bmp ;
                                    // The crop screen opens on top. Its result arrives in
                                    // onActivityResult after showResultPreview has already cleared
                                    // thumbnailUri, so the new thumbnail is kept.
                                    startCrop(Uri.fromFile(new File(pathOfImage)));
                                    imagePlayerView.setVisibility(View.VISIBLE);
                                    imagePlayerView.setImageBitmap(bmp);
                                    showResultPreview();
                                }
                            });
                        }
                        else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HLFileUpLoadActivity.this,"拍照失敗",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                },null,filterConfig,1.0f,true);
                }else{
                    // startRecording calls endRecording, so a tap during a recording stops it.
                    startRecording();
                }
            }
        });

        takePictureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The countdown starts only from the idle camera. captureEnabled goes false, so
                // taps and further long presses are ignored until the countdown finishes.
                if(!cameraView.isRecording() && captureEnabled) {
                    flashButton.setVisibility(View.GONE);
                    switchCameraButton.setVisibility(View.GONE);
                    beautyFilterButton.setVisibility(View.INVISIBLE);
                    finishButton.setVisibility(View.INVISIBLE);
                    takePictureButton.setBackgroundResource(R.drawable.videov3);
                    // Converts 77.3 dp to pixels, rounding to the nearest: at density 2.0, 77.3*2
                    // + 0.5 = 155.1, which the cast turns into 155 px.
                    int pixel= (int) (77.3F * getResources().getDisplayMetrics().density + 0.5F);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) takePictureButton.getLayoutParams();
                    params.height = pixel;
                    params.width = pixel;
                    takePictureButton.setLayoutParams(params);
                    hintText.setVisibility(View.INVISIBLE);
                    captureEnabled = false;
                    countdownText.setText("");
                    countdownText.setVisibility(View.VISIBLE);

                    // 3500 ms with 1000 ms ticks. The first tick, at about 3500 ms left, shows "3
                    // sec." because integer division drops the 500, and later ticks about a second
                    // apart count down from there.
                    countdownTimer = new CountDownTimer(3500, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            countdownText.setText(String.valueOf(millisUntilFinished / 1000) + " sec.");
                        }

                        @Override
                        public void onFinish() {
                            // captureEnabled goes true again before recording starts, so a tap on
                            // the button or the preview during the recording reaches the click
                            // handler, which stops it.
                            captureEnabled = true;
                            countdownText.setVisibility(View.GONE); // 隱藏倒數文字
                            // 顯示提示層
                            hintVideoLayout.setVisibility(View.VISIBLE);
                            secondsText.setText("0 sec.");
                            downloadCompleteText.setText("開始錄影");
                            downloadCompleteLayout.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    downloadCompleteLayout.setVisibility(View.GONE);
                                }
                            }, 1000);

                            // The same expression as videoPath, so the file recorded here is the
                            // one the player, download and publish steps read.
                            String videoPath2 = AppStorage.getStorageDir() + "/smeeth.mp4";
                            cameraView.startRecording(videoPath2, new CameraRecordGLSurfaceView.StartRecordingCallback() {
                                @Override
                                public void startRecordingOver(boolean ifStartSuccess) {
                                    // On failure only a toast is posted; the hint layout and the
                                    // hidden controls stay as set above.
                                    if (ifStartSuccess) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                videoProgressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
                                                videoProgressBar.setVisibility(View.VISIBLE);
                                                // The timer thread only posts each tick to the UI
                                                // thread, so recordedTicks and the bar are changed
                                                // on one thread.
                                                progressTimer = new Timer();
                                                recordedTicks = 0;
                                                // 計時器每0.1秒發送一次任務
                                                progressTimer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                recordedTicks++;
                                                                videoProgressBar.incrementProgressBy(1);
                                                                // 100 ticks is 10 s, the minimum length
                                                                // startRecording's end callback keeps, and the bar
                                                                // changes colour once that is reached.
                                                                if (videoProgressBar.getProgress() >= 100)
                                                                    videoProgressBar.setReachedBarColor(Color.rgb(255, 90, 149));  //changeColorByProgress
                                                                // At exactly 300 ticks (30 s) the recording is
                                                                // stopped through the capture button's click.
                                                                // recordedTicks is saved around resetProgress so the
                                                                // end callback still sees 300 and keeps the video.
                                                                if (videoProgressBar.getProgress() == 300) {
                                                                    int temp = recordedTicks;
                                                                    resetProgress();
                                                                    recordedTicks = temp;
                                                                    takePictureButton.performClick();
                                                                }
                                                                // 每5次0.1秒切換一次指示器
                                                                if (recordedTicks / 5 % 2 == 0) {
                                                                    // recordedTicks / 5 % 2 is 0 for ticks 0 to 4, 1 for
                                                                    // 5 to 9 and 0 again for 10 to 14, so the dot blinks
                                                                    // in half-second steps.
                                                                    ovalIndicator.setVisibility(View.VISIBLE);
                                                                } else {
                                                                    ovalIndicator.setVisibility(View.INVISIBLE);
                                                                }
                                                                // Whole seconds come from integer division, so 37
                                                                // ticks shows "3 sec.".
                                                                secondsText.setText(String.valueOf(recordedTicks / 10) + " sec."); // 更新秒數顯示
                                                            }
                                                        });
                                                    }
                                                }, 0, 100); // 每0.1秒更新一次
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(HLFileUpLoadActivity.this, "開始錄影失敗!!", Toast.LENGTH_SHORT).show();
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
        switchCameraButton = findViewById(R.id.btn_camera_switch);

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraView.switchCamera();
                // The flash button is shown only when isCameraBackForward() returns true after switching.
                if(cameraView.isCameraBackForward()){
                    flashButton.setVisibility(View.VISIBLE);
                    switchCameraButton.setBackgroundResource(R.drawable.frontlensv3);
                }else{
                    flashButton.setVisibility(View.INVISIBLE);
                    switchCameraButton.setBackgroundResource(R.drawable.mainlensv3);
                }
            }
        });

        beautyFilterButton = findViewById(R.id.btn_camera_beauty_filter);
        beautyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between no filter and the beauty filter. filterConfig stays in step with
                // the live preview, so takePicture and later restarts apply the same filter.
                if(beautyEnabled == true){
                    cameraView.setFilterWithConfig("");
                    filterConfig ="";
                    beautyFilterButton.setBackgroundResource(R.drawable.filterclosev3);
                }else{
                    cameraView.setFilterWithConfig("@beautify face 1");
                    filterConfig ="@beautify face 1";
                    beautyFilterButton.setBackgroundResource(R.drawable.filterv3);
                }
                beautyEnabled =!beautyEnabled;
            }
        });
        flashButton = findViewById(R.id.btn_camera_flash);
        // Hidden at start whichever camera is active; switching cameras or restoring the capture
        // UI shows it only for the back camera.
        flashButton.setVisibility(View.INVISIBLE);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two modes the index cycles 0, 1, 0: off, then on, then off again.
                flashIndex++;
                flashIndex = flashIndex % flashModes.length;
                cameraView.setFlashLightMode(flashModes[flashIndex]);
                if(flashIndex == 0){
                    flashButton.setBackgroundResource(R.drawable.flashclosev3);
                }else{
                    flashButton.setBackgroundResource(R.drawable.flashv3);
                }

            }
        });

        //After
        afterLayout = findViewById(R.id.ll_camera_after);
        afterLayout.setVisibility(View.GONE);
        returnButton = findViewById(R.id.btn_camera_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.btn_camera_confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showResultPreview clicks this button itself, so a capture started from the
                // chatroom closes the activity with no title step.
                if (!fromChatroom) {
                    showTitleInput();
                } else {
                    finish();
                }
            }
        });
        downloadCompleteLayout = findViewById(R.id.ll_camera_download_complete);
        downloadCompleteText = findViewById(R.id.tv_camera_download_complete);
        downloadButton = findViewById(R.id.btn_camera_download_file);

        // Copies the current result into the public Downloads folder under a fresh millisecond
        // name. isVideoRecorded picks the source file and the .mp4 or .jpg extension.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (isVideoRecorded) {
                        downloadBasePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + System.currentTimeMillis();
                        String targetPath = downloadBasePath +".mp4";
                        try {
                            // copyFile can throw IOException, which is handled here. Outcomes
                            // reported through the callback are posted to the UI thread before any
                            // view is touched.
                            Downloader downloader = new Downloader();
                            downloader.setCallback(new Downloader.DownloadCallback() {
                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadCompleteText.setText("影片下載完成");
                                            downloadCompleteLayout.bringToFront();
                                            downloadCompleteLayout.setVisibility(View.VISIBLE);
                                            // The button stays unclickable while the 2.5 s banner
                                            // is up, so another copy cannot start until the banner
                                            // hides.
                                            downloadButton.setClickable(false);
                                            // 暫時禁用下載按鈕
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    downloadCompleteLayout.setVisibility(View.GONE);
                                                    downloadButton.setClickable(true); // 重新啟用下載按鈕
                                                }
                                            }, 2500);
                                            downloader.setCallback(null);
                                        }
                                    });

                                 }


                                @Override
                                public void onFailure(String errorMessage) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(HLFileUpLoadActivity.this, "影片下載失敗，錯誤資訊:" + errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            }
                            });

                            downloader.copyFile(HLFileUpLoadActivity.this, videoPath, targetPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(HLFileUpLoadActivity.this, "影片下載失敗，錯誤資訊:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        downloadBasePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + System.currentTimeMillis();
                        String targetPath = downloadBasePath + ".jpg";
                        try {
                            Downloader downloader = new Downloader();
                            downloader.setCallback(new Downloader.DownloadCallback() {
                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadCompleteText.setText("圖片下載完成");
                                            downloadCompleteLayout.bringToFront();
                                            downloadCompleteLayout.setVisibility(View.VISIBLE);
                                            downloadButton.setClickable(false); // 暫時禁用下載按鈕
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    downloadCompleteLayout.setVisibility(View.GONE);
                                                    downloadButton.setClickable(true); // 重新啟用下載按鈕
                                                }
                                            }, 2500);
                                            downloader.setCallback(null);
                                        }
                                    });

                                }

                                  @Override
                                public void onFailure(String errorMessage) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(HLFileUpLoadActivity.this, "圖片下載失敗，錯誤資訊:" + errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                            });

                            downloader.copyFile(HLFileUpLoadActivity.this, imagePath, targetPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
            // Hidden until showResultPreview or showTitleInput shows it.
            downloadButton.setVisibility(View.GONE);
            editTextLayout = findViewById(R.id.ll_camera_editText);
            editTextLayout.setVisibility(View.INVISIBLE);
            //標題輸入
            contentEditText = (EditText) findViewById(R.id.et_camera_content);

            contentEditText.setVisibility(View.INVISIBLE);
            // The keyboard is hidden whenever the title field loses focus.
            contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });
            // Hides the result controls and opens PublishFragment with the chosen file. Cancelling
            // brings back the title input and this confirm layout.
            confirmStepLayout = findViewById(R.id.ll_camera_after_stp2_confirm);
            confirmStepLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    afterLayout.setVisibility(View.GONE);
                    editTextLayout.setVisibility(View.GONE);
                    confirmStepLayout.setVisibility(View.GONE);
                    PublishFragment publishFragment = new PublishFragment();
                    Bundle bundle = new Bundle();
                    boolean isVideo = isVideoRecorded;
                    String path = isVideo? videoPath:imagePath ;
                    // In the fragment's arguments, "1" marks a video and "2" marks an image.
                    String type = isVideo? "1":"2" ;

                    // Without a crop result the thumbnail argument is an empty string rather than
                    // null.
                    bundle.putString("thumbnail", thumbnailUri != null ? thumbnailUri.getPath() : "");
                    bundle.putString("path",path);
                    bundle.putString("title",contentEditText.getText().toString());
                    bundle.putString("type",type);

                    publishFragment.setPublishListener(new PublishFragment.PublishListener() {
                        @Override
                        public void onCancelled() {
                            editTextLayout.setVisibility(View.VISIBLE);
                            confirmStepLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPublished(final String response) {
                            // onBackPressed first leaves the video or image preview and restores
                            // the camera; then the fragment's response text is shown in the banner
                            // for 2.5 s.
                            onBackPressed();
                            downloadCompleteText.setText(response);
                            downloadCompleteLayout.bringToFront();
                            downloadCompleteLayout.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    downloadCompleteLayout.setVisibility(View.GONE);
                                }
                            }, 2500);
                        }
                    });
                    publishFragment.setArguments(bundle);
                    // Shown through the platform fragment manager with an empty tag.
                    publishFragment.show(getFragmentManager(),"");
                }
            });
            confirmStepLayout.setVisibility(View.GONE);
            // 錄影時間不足提示
            unreachLayout = findViewById(R.id.ll_unreach_3ec);
            unreachConfirmText = findViewById(R.id.tv_ll_unreach_3ec_confirm);
            // Dismisses the too-short notice and restores the idle capture controls. It re-enables
            // the button that startRecording disabled; captureEnabled is already true from the
            // countdown.
            unreachConfirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unreachLayout.setVisibility(View.GONE);
                    if(cameraView.isCameraBackForward()) flashButton.setVisibility(View.VISIBLE);
                    else flashButton.setVisibility(View.INVISIBLE);
                    finishButton.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.VISIBLE);
                    hintVideoLayout.setVisibility(View.GONE);
                    beautyFilterButton.setVisibility(View.VISIBLE);
                    switchCameraButton.setVisibility(View.VISIBLE);
                    takePictureButton.setEnabled(true);
                    takePictureButton.setBackgroundResource(R.drawable.shootingv3); // 回復按鈕為拍照圖
                    // Converts 68.67 dp to pixels with rounding: at density 3.0, 206.01 + 0.5 =
                    // 206.51, which the cast turns into 206 px. This is the same size
                    // resetCaptureUi restores.
                    int pixel= (int) (68.67F* getResources().getDisplayMetrics().density + 0.5F);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) takePictureButton.getLayoutParams();
                    params.height = pixel;
                    params.width = pixel;
                    takePictureButton.setLayoutParams(params);
                }
            });
            rootLayout = findViewById(R.id.cl_root);
            // Sizes and positions are known only after layout, so both reads are posted to run
            // after the first layout pass.
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    rootHeight = rootLayout.getHeight();
                }
            });
            editTextLayout.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    // Window coordinates of the title layout; showTitleInput later sets the
                    // layout's y to this value.
                    editTextLayout.getLocationInWindow(location);
                    editTextWindowY = location[1];
                }
            });
            // Looked up last; the listeners above use these fields only when they fire, after
            // initViews has returned.
            hintText = findViewById(R.id.tv_camera_hint);
            hintVideoLayout = findViewById(R.id.rl_camera_hint_video);
            ovalIndicator = findViewById(R.id.iv_oval);
            secondsText = findViewById(R.id.tv_sec);
            countdownText = findViewById(R.id.tv_countdown);
        }

    /**
     * Ends the current recording. When the end is confirmed, it either rejects the video as too
     * short or shows it looping in the video player.
     */
    private void startRecording() {
        cameraView.endRecording(new CameraRecordGLSurfaceView.EndRecordingCallback() {
            @Override
            public void endRecordingOK() {
                // Set before the length check, so a rejected short recording also leaves
                // isVideoRecorded true until the next photo.
                isVideoRecorded = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Under 100 ticks (10 s) the video is not previewed: the notice is shown
                        // and the capture button stays disabled until its confirm text is tapped.
                        // Callers that reset progress first restore recordedTicks, so this check
                        // sees the real length.
                        if (recordedTicks < 100 ) {
                            resetProgress();
                            unreachLayout.setVisibility(View.VISIBLE);
                            takePictureButton.setEnabled(false);
                        } else {
                            resetProgress();
                            videoPlayerView.setVisibility(View.VISIBLE);
                            videoPlayerView.onResume();
                            showResultPreview();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                            // Playback starts once the player is prepared, and the
                                            // completion callback starts it again, so the preview
                                            // loops.
                                            videoPlayerView.setVideoUri(Uri.parse(videoPath), new VideoPlayerGLSurfaceView.PlayPreparedCallback() {
                                                        @Override
                                                        public void playPrepared(MediaPlayer mp) {
                                                             mp.start();
                                                        }
                                                }, new VideoPlayerGLSurfaceView.PlayCompletionCallback() {
                                                        @Override
                                                        public void playComplete(MediaPlayer mp) {
                                                        mp.start();
                                                        }

                                                        @Override
                                                        public boolean playFailed(MediaPlayer mediaPlayer, int i, int i1) {
                                                        Log.e("playFailed","playFailed");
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
     * Opens UCrop on the saved photo to get a square thumbnail. It needs storage read and write
     * permission; without them it only requests them, and thumbnailUri stays empty.
     */
    public void startCrop(Uri uri) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // The output name is "crop" followed by the current milliseconds; createTempUri adds
            // ".jpg".
            StringBuilder cropImageName = new StringBuilder();
            String cameraString = "crop";
            cropImageName.append(cameraString);
            // 时间戳
            cropImageName.append(System.currentTimeMillis());
            Uri cropImageUri = createTempUri(cropImageName.toString());

            UCrop.Options options = new UCrop.Options();
            options.setToolbarColor(ActivityCompat.getColor(this, R.color.black));
            options.setStatusBarColor(ActivityCompat.getColor(this, R.color.black));
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setToolbarTitle("選擇縮圖顯示範圍");

            // 1:1 aspect, a result of at most 1000x1000 px, JPEG output. UCrop delivers its result
            // to onActivityResult under UCrop.REQUEST_CROP.
            UCrop.of(uri, cropImageUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(1000, 1000)
                    .withOptions(options)
                    .start(HLFileUpLoadActivity.this);
        } else {
            // A grant from this request reaches onPermissionsGranted, which re-runs the camera
            // permission check rather than this crop.
            EasyPermissions.requestPermissions(this, "開啟相關權限", 100, perms);
        }
    }
    /**
     * Builds a file Uri in the external storage root. If write permission is missing, it requests
     * it with code 2 and returns null; otherwise it creates the folder if needed and deletes any
     * file with the same name first.
     */
    private Uri createTempUri(String imageName) {
        // 圖片後綴
        String FILE_END = ".jpg";
        String path = String.valueOf(Environment.getExternalStorageDirectory());
        File imageFile = null;
        imageFile = new File(path, imageName + FILE_END);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            return null;
        } else {
            try {
                File file = new File(path);
                // 檔案夾不存在，則建立它
                if (!file.exists()) {
                    file.mkdirs();
                }
                // 檔案存在就刪除
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Uri.fromFile(imageFile);
    }
    /**
     * Returns every control to the idle photo state. The capture layout is shown; the result,
     * title and confirm layouts are hidden and the title is cleared. The button's image and 68.67
     * dp size are restored, the flash shows only for the back camera, and capture is re-enabled.
     */
    private void resetCaptureUi() {
        beforeLayout.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        if(cameraView.isCameraBackForward()){
            flashButton.setVisibility(View.VISIBLE);
        }else{
            flashButton.setVisibility(View.INVISIBLE);
        }
        beautyFilterButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        afterLayout.setVisibility(View.GONE);
        editTextLayout.setVisibility(View.GONE);
        contentEditText.setText("");
        confirmStepLayout.setVisibility(View.GONE);

        takePictureButton.setBackgroundResource(R.drawable.shootingv3); // 回復按鈕為拍照圖

        int pixel= (int) (68.67F* getResources().getDisplayMetrics().density + 0.5F);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) takePictureButton.getLayoutParams();
        params.height = pixel;
        params.width = pixel;
        takePictureButton.setLayoutParams(params);
        hintText.setVisibility(View.VISIBLE);
        hintVideoLayout.setVisibility(View.GONE);
        captureEnabled = true; // 設置拍照按鈕為可點擊
        countdownText.setVisibility(View.GONE);
    }

    /**
     * Switches to the result state for both photos and videos. thumbnailUri is cleared here; a
     * photo's crop was launched just before and reports later in onActivityResult, so its result
     * is not lost.
     */
    private void showResultPreview() {
        thumbnailUri = null;
        beforeLayout.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        afterLayout.setVisibility(View.VISIBLE);

        // The click opens the title input at once, or finishes the activity when fromChatroom.
        // captureEnabled goes false so taps on the preview cannot capture again.
        confirmButton.performClick();
        captureEnabled = false; // 停用拍照按鈕

    }

    /**
     * Shows the title field and the confirm step. The zero-duration animation snaps the layout's y
     * to editTextWindowY, the position recorded after the first layout.
     */
    private void showTitleInput() {
        downloadButton.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        editTextLayout.setVisibility(View.VISIBLE);
        contentEditText.setVisibility(View.VISIBLE);
        confirmStepLayout.setVisibility(View.VISIBLE);
        editTextLayout.animate().y(editTextWindowY).setDuration(0).start();
    }

    /**
     * Zeroes recordedTicks, cancels the tick timer, and returns the bar to 0, its starting colour
     * and hidden. Callers that need the length for the end callback save recordedTicks around this
     * call.
     */
    private void resetProgress(){
        recordedTicks=0;
        if( progressTimer!=null) progressTimer.cancel();
        videoProgressBar.setProgress(0);
        videoProgressBar.setReachedBarColor(Color.rgb(255, 155, 96));
        videoProgressBar.setVisibility(View.GONE);
    }


    /**
     * Uses the given view's window token, so any attached view of this window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Steps back one state per press. It stops a recording, or leaves the video or image preview
     * for the camera, or from the idle camera stops the preview and finishes.
     */
    @Override
    public void onBackPressed() {
        // 錄影中按返回則停止錄影
        if(cameraView.isRecording()){
            // Ends the recording. recordedTicks is restored after resetProgress so the end
            // callback judges the real length: 150 ticks keeps the video, 60 ticks shows the
            // too-short notice.
            startRecording();
            int temp = recordedTicks;
            resetProgress();
            recordedTicks = temp;
            return;
        }
        if (videoPlayerView.getVisibility() == View.VISIBLE) {
            videoPlayerView.release();
            videoPlayerView.onPause();
            videoPlayerView.setVisibility(View.GONE);
            resetCaptureUi();
            if(cameraView.isCameraBackForward()){
                flashButton.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);
            }else{
                flashButton.setVisibility(View.INVISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);
            }
            // 重新啟動相機預覽
            cameraView.onPause();
            cameraView.onResume();
            // Reapplied after the camera restart so the live preview matches filterConfig.
            cameraView.setFilterWithConfig(filterConfig);
        } else if (imagePlayerView.getVisibility() == View.VISIBLE) {
            // A photo has no player to release; only the image surface is hidden before the same
            // camera restart.
            imagePlayerView.setVisibility(View.GONE);
            resetCaptureUi();
            if(cameraView.isCameraBackForward()){
                flashButton.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);
            }else{
                flashButton.setVisibility(View.INVISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);
            }

            cameraView.onPause();
            cameraView.onResume();
            cameraView.setFilterWithConfig(filterConfig);
        } else {
            cameraView.stopPreview();
            super.onBackPressed();
        }
    }

    /**
     * Also called directly by initCamera's first creation callback. The filter is reapplied 300 ms
     * later, and only once firstSetup is false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
        if(!firstSetup){
            Handler handler= new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.setFilterWithConfig(filterConfig);
                }
            },300);
        }
        videoPlayerView.onResume();
        imagePlayerView.onResume();
        imagePlayerView.setPadding(0, 0, 0, 0);
        // When a photo exists, the image surface is given the bitmap's width and height as its
        // size.
        if (capturedBitmap != null)
            imagePlayerView.onSurfaceChanged(null, capturedBitmap.getWidth(), capturedBitmap.getHeight());
    }



    /**
     * Cancels an unfinished countdown, stops a running recording, then pauses every surface and
     * releases both players.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            // A visible countdown text means onFinish has not run, so the controls hidden by the
            // long press are restored. After a finished countdown the text is gone and the UI is
            // left as it is.
            if (countdownText.getVisibility() == View.VISIBLE) resetCaptureUi();
        }
        if(cameraView.isRecording()){
            // Stops the recording through the capture button's click path, so captureEnabled and
            // the 1.5 s throttle apply. recordedTicks is restored for the end callback's length
            // check.
            takePictureButton.performClick();
            int temp = recordedTicks;
            resetProgress();
            recordedTicks = temp;
        }
        cameraView.onPause();
        videoPlayerView.release();
        videoPlayerView.onPause();
        imagePlayerView.release();
        imagePlayerView.onPause();
    }

    /**
     * Deletes only the file of the last result type, chosen by isVideoRecorded; the other file, if
     * present, is left in place.
     */
    @Override
    protected void onDestroy() {
        String temp=isVideoRecorded ? videoPath : imagePath;
        File file = new File(temp);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                Log.e("onDestroy", "file Deleted :" + file.getPath());
            } else {
                Log.e("onDestroy", "file not Deleted :" + file.getPath());
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 從權限設定頁返回 (any result code): permissions are checked again.
        if (requestCode == 16061) {
            requestCameraPermissions();
            return;
        }
        // Any other result that is not RESULT_OK, including a cancelled crop, goes back from the
        // result preview to the camera.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case UCrop.REQUEST_CROP:
                    // Stores the cropped file's Uri for the publish arguments. RESULT_OK with any
                    // other request code changes nothing.
                    thumbnailUri = UCrop.getOutput(data);
                    break;
            }
        } else
            onBackPressed();
    }

    /**
     * Forwards the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // EasyPermissions calls this even when only part of a request was granted.
        // requestCameraPermissions re-checks all three and asks again for any still missing.
        Toast.makeText(this, "權限已開啟", Toast.LENGTH_SHORT).show();
        requestCameraPermissions();
    }
    // 当用户拒绝请求权限时，调用此处
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only permanently denied permissions lead to any action; after an ordinary denial nothing
        // happens and initCamera is not called.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionRationaleDialog(this, perms);
        }
    }

    /**
     * Throttle shared by all instances through a static timestamp. Every call records its time,
     * even a rejected one, so taps under 1.5 s apart stay blocked: calls at t=0, 1000 and 2000 ms
     * give allowed, rejected, rejected, and a call at 3600 ms is allowed again.
     */
    public static class ClickThrottle {
        /**
         * Starts at 0, so the first call in the process is allowed: the current time is far more
         * than 1500 ms past 0.
         */
        private static long lastClickTime = 0;

        public static boolean allowClick() {
            long currentTime = System.currentTimeMillis();
            boolean allowClick = (currentTime - lastClickTime) >= 1500; // 1.5秒
            lastClickTime = currentTime;
            return allowClick;
        }
    }

}
