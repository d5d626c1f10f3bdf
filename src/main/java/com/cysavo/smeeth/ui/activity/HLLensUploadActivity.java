/*
 * Runs a camera screen that records a video on a long press of the shutter or takes a photo on a
 * tap, shows the result and hands it to an upload dialog. The string recordState is changed only
 * through setUiState and moves between standby "1", countdown "2", recording "3" and result
 * preview "0"; each value decides which views are visible. Recording is driven by RxJava
 * intervals: a four-tick countdown starts a thirty-tick recording, and either its completion or a
 * tap stops the camera and, when progress is above ten, switches to the preview. Photos flow from
 * the camera callback through a saved emitter into an observer that starts cropping and shows the
 * preview. Clicks reach the observers through RxBinding streams throttled to one per second, and
 * these handlers share uploadType, the filter strings and the static file paths.
 */
package com.cysavo.smeeth.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.model.SessionInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.jakewharton.rxbinding3.view.RxView;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.FileDownloader;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.StorageUtil;
import com.cysavo.smeeth.logic.adapter.FilterEffectAdapter;
import com.cysavo.smeeth.logic.listener.CodeCallback;
import com.cysavo.smeeth.ui.PermissionDeniedDialog;
import com.cysavo.smeeth.ui.dialog.RecordErrorDialog;
import com.cysavo.smeeth.ui.dialog.UploadMoneyDialog;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.wysaid.view.CameraGLSurfaceView;
import org.wysaid.view.CameraRecordGLSurfaceView;
import org.wysaid.view.ImageGLSurfaceView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Lens上传页面
 */
public class HLLensUploadActivity extends RxAppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * 是否正在finish
     */
    private boolean finishing = false;

    /**
     * 当前摄像机
     */
    private boolean useBackCamera = true;

    /**
     * 滤镜面板隐藏状态：false 显示 / true 隐藏
     */
    private boolean filterPanelHidden = true;

    /**
     * 闪光灯：off 关 / torch 开
     */
    private String flashMode = "off";

    /**
     * 美颜滤镜配置
     */
    private String beautifyFilter = "";

    /**
     * 滤镜特效配置
     */
    private String filterConfig = "";

    /**
     * 录像状态
     */
    private String recordState = "1";   // 0 预览结果 / 1 拍摄待机；2 倒计时；3 录制中

    /**
     * 上传类型
     */
    private String uploadType = "";     // 1 上传视频 / 2 上传图文

    /**
     * Sent to the upload dialog as "m_r_id" only when fromWhere is "1"; it stays "" when the extra
     * is missing.
     */
    private String materialRecordId = "";

    /**
     * 下载路径
     */
    private static String downloadPath = "";

    /**
     * 拍摄入口
     */
    private String fromWhere = "";

    /**
     * 上传使用的工具
     */
    private String uploadUseTool = "";

    /**
     * Sent to the upload dialog as "dy_id" only when fromWhere is "1"; it is read from the "dy_id"
     * extra with "" as the default.
     */
    private String dynamicId = "";

    /**
     * Built once in initAnimations and reused for every toggle of the filter list; the hide set
     * ends by making the list GONE through slideOutListener.
     */
    private AnimationSet hidePanelAnimation, showPanelAnimation;
    /**
     * Fades each countdown digit from opaque to clear over one second, which matches the
     * one-second countdown tick.
     */
    private Animation countdownAnimation;

    /**
     * Set from the crop result in onActivityResult and read as the thumbnail path when a photo
     * from entry "2" is sent onward.
     */
    private Uri cropUri;
    private UploadMoneyDialog uploadDialog;
    private RecordErrorDialog recordErrorDialog;
    private FileDownloader downloader;
    private NoticeToast noticeToast;
    private TextView noticeText;
    /**
     * Last non-null picture from the camera, kept so the image surface can draw it once its GL
     * surface has been created.
     */
    private Bitmap capturedBitmap;
    private FilterEffectAdapter filterAdapter;

    /**
     * Saved at subscription so the camera and downloader callbacks, which are not Rx-aware, can
     * push items into the current pipeline; each new subscription replaces the previous emitter.
     */
    private ObservableEmitter<Object> photoEmitter;
    private ObservableEmitter<Object> downloadEmitter;

    private NumberProgressBar progressBar;
    private CameraRecordGLSurfaceView cameraView;
    private VideoView videoView;
    private ImageGLSurfaceView imageSurface;
    private ImageView filterButton;
    private ImageView flashButton;
    private ImageView cameraSwitchButton;
    private ImageView downloadButton;
    private ImageView beautifyButton;
    private ImageView closeButton;
    private ImageView returnButton;
    private ImageView takeButton;
    private TextView recordHintText;
    private TextView nextStepText;
    private TextView countdownText;
    private RecyclerView filterRecycler;
    private View recordInfoView;
    private ImageView recordIcon;
    private TextView recordSecondText;
    private EditText photoTextEdit;
    private TextView notUploadProgressText;
    private TextView uploadHighlightText;
    private TextView uploadProgressText;

    /**
     * Handles of the running pipelines; disposeSubscriptions cancels whichever are non-null, and
     * stopRecording uses recordDisposable to end the tick stream early.
     */
    private Disposable photoDisposable;
    private Disposable recordDisposable;
    private Disposable countdownDisposable;
    private Disposable downloadDisposable;

    /**
     * Static, so the paths are shared by every instance of this activity and keep their values
     * across recreate() for as long as the process lives; videoPath stays "" until the first
     * recording starts.
     */
    private static String videoPath = "";
    private static String imagePath = "";

    /**
     * Drives the countdown: startCountdown subscribes with take(4), so the values 0 to 3 arrive
     * one second apart and completion follows the last one.
     */
    private Observer<? super Object> countdownObserver = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            countdownDisposable = d;
        }

        @Override
        public void onNext(Object o) {
            // If the tick cannot be parsed, count stays 0 and the digit "3" is shown.
            int count = 0;
            try {
                count = Integer.parseInt(String.valueOf(o));
            } catch (Exception ignored) { }
            // Shows 3 - count, so tick 0 gives "3", tick 1 gives "2" and tick 2 gives "1"; tick 3
            // gives 0, which is skipped so no "0" appears before recording starts.
            int temp = 3 - count;
            if (0 == temp) return;
            countdownText.setText(String.valueOf(temp));
            countdownText.startAnimation(countdownAnimation);
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
            // Completion after the fourth tick starts recording unless the close button has
            // already set finishing.
            if (finishing) return;
            startRecording();
        }
    };
    /**
     * Receives the camera bitmap that bitmapCallback pushes through photoEmitter; observeOn places
     * these calls on the main thread.
     */
    private Observer<? super Object> photoObserver = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            photoDisposable = d;
        }

        @Override
        public void onNext(Object o) {
            // The bitmap is written to the default storage directory and its file URI goes to
            // startCrop; the preview state is set afterwards, which makes the image surface
            // visible with capturedBitmap.
            Uri fileUri = Uri.fromFile(new File(StorageUtil.saveBitmapToDefault((Bitmap) o)));
            startCrop(fileUri);
            setUiState("0");
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
            if (finishing) return;
            photoDisposable.dispose();
        }
    };
    /**
     * Runs one recording session; onSubscribe fires as soon as startRecording subscribes, before
     * the first tick, so the camera starts writing at once while ticks arrive from one to thirty
     * seconds later.
     */
    private Observer<? super Object> recordObserver = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            recordDisposable = d;
            // Re-enables the shutter that recordStartObserver disabled for the countdown, so a tap
            // can now stop the recording through recordTakeObserver.
            setTakeButtonEnabled(true);
            setUiState("3");
            setTakeButtonIcon(R.drawable.lens_video_start);
            // A new timestamped file name is made for every recording, and the camera writes to
            // that file.
            initVideoPath();
            cameraView.startRecording(getVideoPath(), recordListener);
        }

        @Override
        public void onNext(Object o) {
            int count = 0;
            try {
                count = Integer.parseInt(String.valueOf(o));
            } catch (Exception ignored) { }
            // Progress counts elapsed seconds: tick 0 arrives after one second and gives 1, and
            // the last tick, 29, gives 30.
            progressBar.setProgress(count + 1);
            // The colour switches when the raw tick reaches 10, that is at progress 11; tick 9
            // still shows progress 10 in the not-upload colour. This lines up with the tap handler
            // and endRecordingOK, which treat only progress above 10 as a usable clip.
            if (10 <= Integer.parseInt(String.valueOf(o))) {
                progressBar.setReachedBarColor(ContextCompat.getColor(HLLensUploadActivity.this, R.color.npbAlu_RecordProgressBar_UploadColor));
            } else {
                progressBar.setReachedBarColor(ContextCompat.getColor(HLLensUploadActivity.this, R.color.npbAlu_RecordProgressBar_NotUploadColor));
            }
            recordSecondText.setText(String.valueOf(count + 1));
            // Even ticks hide the recording icon and odd ticks show it, so it blinks on a
            // two-second cycle.
            if (count % 2 == 0) {
                recordIcon.setVisibility(View.INVISIBLE);
            } else {
                recordIcon.setVisibility(View.VISIBLE);
            }
            // From the fourth second on (tick 3, progress 4) the shutter shows the stop icon.
            if (count + 1 > 3) {
                setTakeButtonIcon(R.drawable.lens_video_stop);
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
            // After thirty ticks the session ends by itself at progress 30, which is above 10, so
            // the clip goes to the preview.
            if (finishing) return;
            stopRecording();
        }
    };
    /**
     * Handles values pushed by downloadListener; only "0", sent from onFinished, changes the UI by
     * hiding the download button and showing the done notice, and other result strings are
     * ignored.
     */
    private Observer<? super Object> downloadObserver = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            downloadDisposable = d;
        }

        @Override
        public void onNext(Object o) {
            if ("0".equals(String.valueOf(o))) {
                downloadButton.setVisibility(View.INVISIBLE);
                showNotice(getResources().getString(R.string.tvVvds_TextStart_text));
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
            downloadDisposable.dispose();
        }
    };

    /**
     * onSubscribe runs when bindRxListeners subscribes, so each button's starting icon is loaded
     * there; clicks then alternate the filter list between shown and hidden.
     */
    private Observer<? super Unit> filterClickObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(R.drawable.filter_effect_off)).into(filterButton);
        }

        @Override
        public void onNext(Unit o) {
            if (filterPanelHidden) {
                setFilterPanelHidden(false, R.drawable.filter_effect_on);
                // The list is made visible before the show animation so there is something to
                // draw; on hide it stays visible until slideOutListener sets GONE at the end of
                // the animation.
                filterRecycler.setVisibility(View.VISIBLE);
                filterRecycler.startAnimation(showPanelAnimation);
            } else {
                setFilterPanelHidden(true, R.drawable.filter_effect_off);
                filterRecycler.startAnimation(hidePanelAnimation);
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };
    private Observer<? super Unit> flashClickObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(R.drawable.flash_off)).into(flashButton);
        }

        @Override
        public void onNext(Unit unit) {
            // The flash toggles only on the back camera; on the front camera clicks are ignored
            // and the button is GONE.
            if (!useBackCamera) return;
            // flashMode holds only "off" or "torch" here; any other value would leave clicks
            // without effect.
            switch (flashMode) {
                case "off":
                    setFlashMode("torch", R.drawable.flash_on);
                    break;
                case "torch":
                    setFlashMode("off", R.drawable.flash_off);
                    break;
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {

        }
    };
    private Observer<? super Unit> cameraSwitchObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(R.drawable.camera_steering_backend_camera)).into(cameraSwitchButton);
        }

        @Override
        public void onNext(Unit unit) {
            // Switching to the front camera forces the flash off and hides its button; switching
            // back shows the button again with the flash still off.
            if (useBackCamera) {
                setUseBackCamera(false, R.drawable.camera_steering_front_camera);
                setFlashMode("off", R.drawable.flash_off);
                flashButton.setVisibility(View.GONE);
            } else {
                setUseBackCamera(true, R.drawable.camera_steering_backend_camera);
                flashButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {

        }
    };
    private Observer<? super Unit> beautifyClickObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(R.drawable.beautiful_off)).into(beautifyButton);
        }

        @Override
        public void onNext(Unit unit) {
            // beautifyFilter is either "" or the beautify config, and the two cases toggle between
            // them; any other value would make clicks do nothing.
            switch (beautifyFilter) {
                case "@beautify face 1":
                    setBeautifyFilter("", R.drawable.beautiful_off);
                    break;
                case "":
                    setBeautifyFilter("@beautify face 1", R.drawable.beautiful_on);
                    break;
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {

        }
    };
    /**
     * Long press on the shutter: closes the filter panel, marks the upload as video and, unless a
     * recording is already running, resets progress, disables the shutter and starts the
     * three-second countdown.
     */
    private Observer<? super Unit> recordStartObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(Unit o) {
            if (!filterPanelHidden) {
                setFilterPanelHidden(true, R.drawable.filter_effect_off);
                filterRecycler.startAnimation(hidePanelAnimation);
            }
            uploadType = "1";
            // uploadType is set even while recording; the return only prevents a second countdown
            // from starting.
            if ("3".equals(getRecordState())) return;
            progressBar.setProgress(0);
            setTakeButtonEnabled(false);
            setUiState("2");
            startCountdown();
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {

        }
    };
    /**
     * Single tap on the shutter: in standby it takes a photo and during recording it stops; in the
     * countdown and preview states nothing happens.
     */
    private Observer<? super Unit> recordTakeObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(Unit unit) {
            if (!filterPanelHidden) {
                setFilterPanelHidden(true, R.drawable.filter_effect_off);
                filterRecycler.startAnimation(hidePanelAnimation);
            }
            switch (getRecordState()) {
                case "1":
                    uploadType = "2";
                    // Each tap builds a fresh one-shot Observable whose subscription triggers the
                    // camera; bindToLifecycle ends it together with the activity.
                    Observable.create(photoSource)
                            .compose(HLLensUploadActivity.this.bindToLifecycle())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(photoObserver);
                    break;
                case "3":
                    // A recording stopped with progress of 10 or less is thrown away: the screen
                    // returns to standby and the error dialog opens. Dismissing that dialog
                    // recreates the activity.
                    if (10 >= progressBar.getProgress()) {
                        setUiState("1");
                        recordErrorDialog.show(getSupportFragmentManager(), "hlRecordErrorDialogFragment");
                    }
                    stopRecording();
                    break;
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {

        }
    };
    /**
     * Saves the emitter before asking the camera for a picture, because bitmapCallback forwards
     * the result through photoEmitter; getFilterConfig is passed so the picture carries the same
     * effects as the live preview.
     */
    private ObservableOnSubscribe<? extends Object> photoSource = new ObservableOnSubscribe<Object>() {
        @Override
        public void subscribe(ObservableEmitter<Object> emitter) {
            photoEmitter = emitter;
            cameraView.takePicture(bitmapCallback, null, getFilterConfig(), 1.0f, true);
        }
    };
    /**
     * Picks the source file by uploadType: "1" copies the current video as .mp4 and "2" the image
     * path as .jpg, each into a new timestamped file; the outcome returns through downloadListener
     * and downloadEmitter.
     */
    private ObservableOnSubscribe<? extends Object> downloadSource = new ObservableOnSubscribe<Object>() {
        @Override
        public void subscribe(ObservableEmitter<Object> emitter) throws IOException {
            downloadEmitter = emitter;
            switch (uploadType) {
                case "1":
                    downloader.download(HLLensUploadActivity.this, getVideoPath(), createDownloadPath(".mp4"));
                    break;
                case "2":
                    downloader.download(HLLensUploadActivity.this, getImagePath(), createDownloadPath(".jpg"));
                    break;
                default:
                    // Before any capture uploadType is "", so only a failure notice is shown.
                    showNotice(getResources().getString(R.string.downloadFailure));
                    break;
            }
        }
    };
    private Observer<? super Unit> downloadClickObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(R.drawable.download_white)).into(downloadButton);
        }

        @Override
        public void onNext(Unit unit) {
            // Each click starts a new download pipeline, and observeOn makes downloadObserver run
            // on the main thread where it changes views.
            Observable.create(downloadSource)
                    .compose(HLLensUploadActivity.this.bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(downloadObserver);
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };
    private Observer<? super Unit> returnClickObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(R.drawable.return_white)).into(returnButton);
        }

        @Override
        public void onNext(Unit unit) {
            // Returning from the preview rebuilds the activity in standby; the static path fields
            // keep their values through the rebuild.
            recreate();
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };
    private Observer<? super Unit> closeClickObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
            Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(R.drawable.close_white)).into(closeButton);
        }

        @Override
        public void onNext(Unit unit) {
            // Set before disposing so that any completion callback that still runs neither starts
            // nor stops recording; disposal then ends the countdown, recording, photo and download
            // streams before finish.
            finishing = true;
            disposeSubscriptions();
            finish();
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };
    /**
     * Collects the result for the upload dialog: the trimmed title, uploadType, entry and tool,
     * plus the file path and thumbnail chosen by uploadType.
     */
    private Observer<? super Unit> nextStepObserver = new Observer<Unit>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(Unit unit) {
            // Playback pauses while the dialog is open; the dialog's onDismiss handler starts it
            // again.
            videoView.pause();
            Bundle bundle = new Bundle();
            if ("1".equals(fromWhere)) {
                bundle.putString("m_r_id", materialRecordId);
                bundle.putString("dy_id", dynamicId);
            }
            bundle.putString("fromWhere", fromWhere);
            bundle.putString("title", photoTextEdit.getText().toString().trim());
            bundle.putString("type", uploadType);
            bundle.putString("uploadUseTool", uploadUseTool);
            switch (uploadType) {
                case "1":
                    bundle.putString("thumbnail", "");
                    bundle.putString("path", getVideoPath());
                    break;
                case "2":
                    // Only entry "2" goes through cropping, so only there is cropUri set and
                    // passed as the thumbnail; for other entries a photo has no thumbnail key.
                    if ("2".equals(fromWhere)) {
                        bundle.putString("thumbnail", cropUri.getPath());
                    }
                    bundle.putString("path", getImagePath());
                    break;
            }
            // The same dialog instance is reused, so its arguments are rebuilt from the current
            // state on every click.
            uploadDialog.setArguments(bundle);
            uploadDialog.show(getSupportFragmentManager(), "hlFileUpLoadMoneyDialogFragment");
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };
    /**
     * Fires once, one second after onCreate, and turns the beautify filter on together with its
     * icon.
     */
    private Consumer<? super Long> startupObserver = new Consumer<Long>() {
        @Override
        public void accept(Long o) {
            setBeautifyFilter("@beautify face 1", R.drawable.beautiful_on);
        }
    };

    /**
     * The start result is not inspected; the session goes on with the tick stream either way.
     */
    private CameraRecordGLSurfaceView.StartRecordingCallback recordListener = new CameraRecordGLSurfaceView.StartRecordingCallback() {
        @Override
        public void startRecordingOver(boolean result) {

        }
    };
    private CameraGLSurfaceView.TakePictureCallback bitmapCallback = new CameraGLSurfaceView.TakePictureCallback() {
        @Override
        public void takePictureOK(Bitmap bmp) {
            // A null picture is dropped, so nothing reaches photoObserver and the screen stays in
            // standby.
            if (bmp == null) return;
            // capturedBitmap is set before emitting so the image surface, visible in the preview
            // state, finds it when surfaceCreatedListener fires.
            capturedBitmap = bmp;
            photoEmitter.onNext(bmp);
        }
    };
    /**
     * Bridges the downloader's callbacks into the current download stream: onFinished maps to "0"
     * and any other report is passed on as its string.
     */
    private FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {
        @Override
        public void onFinished() {
            downloadEmitter.onNext("0");
        }
        @Override
        public void onResult(String result) {
            downloadEmitter.onNext(result);
        }
    };
    private RecordErrorDialog.DismissListener dismissListener = new RecordErrorDialog.DismissListener() {
        @Override
        public void onDismiss() {
            // Dismissing the short-recording error dialog rebuilds the screen in standby.
            HLLensUploadActivity.this.recreate();
        }
    };
    /**
     * Reacts to the upload dialog: closing ends the screen, dismissing restarts preview playback,
     * and a successful release either returns RESULT_OK to the caller for entry "1" or clears the
     * title and starts over.
     */
    private UploadMoneyDialog.UploadListener uploadDialogListener = new UploadMoneyDialog.UploadListener() {
        @Override
        public void onClose() {
            videoView.pause();
            finish();
        }
        @Override
        public void onDismiss() {
            playVideo(getVideoPath());
        }
        @Override
        public void onReleaseSuccess(String result) {
            videoView.pause();
            showNotice(getResources().getString(R.string.releaseSuccess));
            setUiState("1");
            if ("1".equals(fromWhere)) {
                setResult(RESULT_OK);
                finish();
            } else {
                photoTextEdit.setText("");
                recreate();
            }
        }
    };
    private CameraRecordGLSurfaceView.EndRecordingCallback recordProgressListener = new CameraRecordGLSurfaceView.EndRecordingCallback() {
        @Override
        public void endRecordingOK() {
            // Progress is read here, before the second runnable resets it to 0; a check after the
            // reset would never pass. Example: stopping at progress 12 switches to the preview,
            // while stopping at progress 8 leaves the standby state the tap handler already set.
            if (10 < progressBar.getProgress()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUiState("0");
                    }
                });
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordSecondText.setText(String.valueOf(1));
                    progressBar.setProgress(0);
                    // The recorded file plays in both cases, and the completion listener loops it.
                    playVideo(getVideoPath());
                }
            });
        }
    };
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor calls the completion listener.
            return true;
        }
    };
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Restarting the player at completion makes the preview loop.
            mp.start();
        }
    };
    private ImageGLSurfaceView.OnSurfaceCreatedCallback surfaceCreatedListener = new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
        @Override
        public void surfaceCreated() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bitmap is handed over on the UI thread once the GL surface exists.
                    imageSurface.setImageBitmap(capturedBitmap);
                }
            });
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting a finger from the title box clears its hint; returning false lets the
                // box still take focus and place the cursor.
                photoTextEdit.setHint("");
            }
            return false;
        }
    };
    private Animation.AnimationListener slideOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE is set only when the slide-out ends, so the list stays drawn during the
            // animation.
            filterRecycler.setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    private CodeCallback filterSelectListener = new CodeCallback() {
        @Override
        public void onCode(String code) {
            // The adapter reports the selected item's config string; it is combined with the
            // beautify setting before it is applied to the live camera.
            filterConfig = code;
            cameraView.setFilterWithConfig(getFilterConfig());
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the start of a touch is checked: if an EditText has focus and the touch lands
        // outside it, the keyboard is hidden, and the event is passed on in every case.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (shouldHideKeyboard(view, event)) hideKeyboard(view.getWindowToken());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful crop stores cropUri; any cancelled or failed result from a started activity
        // rebuilds the screen in standby.
        if (RESULT_OK == resultCode) {
            if(requestCode == UCrop.REQUEST_CROP){
                cropUri = UCrop.getOutput(data);
            }
        } else {
            recreate();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: extras are read before anything uses fromWhere, views and dialogs must
        // exist before listeners are attached, animations before any panel toggle, and the camera
        // and filter list need their views.
        setContentView(R.layout.activity_lens_upload);
        loadIntentExtras();
        bindViews();
        bindRxListeners();
        initAnimations();
        setupCamera();
        loadFilterItems();
        setUiState("1");
        initImagePath();
        setTakeButtonIcon(R.drawable.lens_white_start);
        // interval(1, 0) with take(1) gives a single emission after a one-second delay, which
        // startupObserver uses to switch beautify on.
        Observable.interval(1L, 0L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .take(1L)
                .subscribe(startupObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.pause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When the title box is empty, the hint that touchListener cleared is put back.
                if (TextUtils.isEmpty(photoTextEdit.getText().toString().trim())) {
                    photoTextEdit.setHint(getResources().getString(R.string.et_PhotoText_hint));
                }
                if (!filterPanelHidden) {
                    setFilterPanelHidden(true, R.drawable.filter_effect_off);
                    filterRecycler.startAnimation(hidePanelAnimation);
                }
                // The back key's release is consumed here without the superclass's handling, so it
                // only restores the hint and closes the filter panel.
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused whenever the screen leaves the foreground; onResume starts it again.
        videoView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this); //设置权限回调
    }

    @Override
    protected void onResume() {
        super.onResume();
        // playVideo returns early while videoPath is still "", so nothing plays before the first
        // recording.
        if (null != getVideoPath()) playVideo(getVideoPath());
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
    }

    /**
     * 加载Intent传入信息
     */
    private void loadIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without extras the fields keep their "" defaults; with extras, fromWhere and
        // uploadUseTool may become null, which the "1".equals and "2".equals checks tolerate.
        if (null == bundle) return;
        fromWhere = bundle.getString("fromWhere");
        uploadUseTool = bundle.getString("uploadUseTool");
        materialRecordId = bundle.getString("m_r_id", "");
        dynamicId = bundle.getString("dy_id", "");
    }

    /**
     * 检查权限并初始化相机
     */
    private void setupCamera() {
        // All three permissions must be held before the camera is configured; if any is missing
        // they are requested with code 100, and onPermissionsGranted recreates the screen so this
        // runs again.
        String[] perms = {
                Manifest.permission.CAMERA,     // 支持相机功能
                Manifest.permission.RECORD_AUDIO,       // 支持拍摄音频
                Manifest.permission.WRITE_EXTERNAL_STORAGE      // 支持访问存储空间
        };
        // 初始化相机权限
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Preview and recording use 720×1280, and the starting facing and flash follow
            // useBackCamera and flashMode so later toggles stay in step with the camera.
            cameraView.presetCameraForward(useBackCamera);
            cameraView.setFitFullView(true);
            cameraView.presetRecordingSize(720, 1280);
            cameraView.setFlashLightMode(flashMode);
            cameraView.setPictureSize(720, 1280, true);
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getResources().getString(R.string.openPermissions),
                    100,
                    perms
            );
        }
    }

    private void bindViews() {
        progressBar = findViewById(R.id.npbAlu_RecordProgressBar);
        cameraView = findViewById(R.id.crglsvAlu_CameraRecord);
        videoView = findViewById(R.id.vvAlu_VideoPlayer);
        imageSurface = findViewById(R.id.iglsvAlu_Image);
        filterButton = findViewById(R.id.ivAlu_FilterEffect);
        flashButton = findViewById(R.id.ivAlu_Flash);
        cameraSwitchButton = findViewById(R.id.ivAlu_CameraSteering);
        downloadButton = findViewById(R.id.ivAlu_PhotoVideoDownload);
        beautifyButton = findViewById(R.id.ivAlu_Beautiful);
        closeButton = findViewById(R.id.ivAlu_Close);
        returnButton = findViewById(R.id.ivAlu_UploadReturn);
        takeButton = findViewById(R.id.ivAlu_TakePhotoRecord);
        recordInfoView = findViewById(R.id.iAlu_RecordInfo);
        recordIcon = findViewById(R.id.ivVri_RecordIcon);
        countdownText = findViewById(R.id.tvAlu_VideoRecordCountdown);
        recordSecondText = findViewById(R.id.tvVri_RecordSecond);
        recordHintText = findViewById(R.id.tvAlu_RecordHint);
        countdownText = findViewById(R.id.tvAlu_VideoRecordCountdown);
        notUploadProgressText = findViewById(R.id.tvAlu_NotUploadProgressBar);
        uploadHighlightText = findViewById(R.id.tvAlu_UploadHighLight);
        uploadProgressText = findViewById(R.id.tvAlu_UploadProgressBar);
        nextStepText = findViewById(R.id.tvAlu_NextStep);
        filterRecycler = findViewById(R.id.rvAlu_FilterEffectSelect);
        photoTextEdit = findViewById(R.id.etAlu_PhotoText);
        // Dialogs, downloader and adapter are created here, so bindRxListeners must run afterwards
        // to attach their listeners.
        recordErrorDialog = new RecordErrorDialog();
        uploadDialog = new UploadMoneyDialog();
        downloader = new FileDownloader();
        filterAdapter = new FilterEffectAdapter(this);
        // One span in horizontal orientation gives a single scrolling row; the snap helper aligns
        // the nearest item to the start edge after a fling.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        filterRecycler.setLayoutManager(layoutManager);
        filterRecycler.setAdapter(filterAdapter);
        filterRecycler.setItemAnimator(new DefaultItemAnimator());
        new GravitySnapHelper(Gravity.START).attachToRecyclerView(filterRecycler);
        // noticeText is the text view inside the custom toast layout; showNotice sets it before
        // each show.
        NoticeToast.Builder builder = new NoticeToast.Builder(this);
        builder.setGravity(Gravity.CENTER, 0, 0);
        builder.setLayout(R.layout.view_toast_notice);
        noticeToast = builder.build();
        noticeText = (TextView) noticeToast.findViewById(R.id.tvVtn_NoticeText);

        // Places the image surface above the camera surface so the captured photo is visible over
        // it in the preview.
        imageSurface.setZOrderMediaOverlay(true);
        imageSurface.setSurfaceCreatedCallback(surfaceCreatedListener);
        imageSurface.setDisplayMode(ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FILL);
    }

    /**
     * 加载滤镜
     */
    private void loadFilterItems() {
        // The list begins and ends with an entry whose config, name and image are all empty; the
        // second entry has a name and image but an empty config, so choosing it removes colour
        // effects and leaves only beautify.
        filterAdapter.addItem(new SessionInfo("", "", 0));
        filterAdapter.addItem(new SessionInfo("", getResources().getString(R.string.filterEffectChineseName_00), R.drawable.filter_effect_00));
        // Each config is a filter string for the camera library, applied as given through
        // setFilterWithConfig without any check here.
        filterAdapter.addItem(new SessionInfo("@adjust saturation 1.8 @adjust brightness 0.15", getResources().getString(R.string.filterEffectChineseName_01), R.drawable.filter_effect_01));
        filterAdapter.addItem(new SessionInfo("@adjust saturation 1.8 @adjust brightness 0.15 @adjust whitebalance 0.2 1", getResources().getString(R.string.filterEffectChineseName_02), R.drawable.filter_effect_02));
        filterAdapter.addItem(new SessionInfo("@adjust saturation 1.8 @adjust brightness 0.15 @adjust whitebalance -0.2 1", getResources().getString(R.string.filterEffectChineseName_03), R.drawable.filter_effect_03));
        filterAdapter.addItem(new SessionInfo("@adjust contrast 1.24 @adjust saturation 1.24 @adjust shadowhighlight -20 20", getResources().getString(R.string.filterEffectChineseName_04), R.drawable.filter_effect_04));
        filterAdapter.addItem(new SessionInfo("@adjust contrast 1.24 @adjust saturation 1.24 @adjust shadowhighlight -20 20 @adjust whitebalance 0.2 1", getResources().getString(R.string.filterEffectChineseName_05), R.drawable.filter_effect_05));
        filterAdapter.addItem(new SessionInfo("@adjust contrast 1.24 @adjust saturation 1.24 @adjust shadowhighlight -20 20 @adjust whitebalance -0.2 1", getResources().getString(R.string.filterEffectChineseName_06), R.drawable.filter_effect_06));
        filterAdapter.addItem(new SessionInfo("@adjust saturation 0 @adjust contrast 1.24 @adjust shadowhighlight -25 25", getResources().getString(R.string.filterEffectChineseName_07), R.drawable.filter_effect_07));
        filterAdapter.addItem(new SessionInfo("@adjust contrast 0.9 @adjust saturation 0.9 @adjust level 0.15 1 0.61 @adjust colorbalance 0.04 -0.01 -0.04", getResources().getString(R.string.filterEffectChineseName_08), R.drawable.filter_effect_08));
        filterAdapter.addItem(new SessionInfo("@adjust contrast 0.9 @adjust saturation 0.9 @adjust brightness 0.1 @adjust whitebalance 0.01 1", getResources().getString(R.string.filterEffectChineseName_09), R.drawable.filter_effect_09));
        filterAdapter.addItem(new SessionInfo("", "", 0));
    }

    private void bindRxListeners() {
        // throttleFirst passes the first click and drops further ones for the next 1000 ms,
        // guarding toggles and the shutter against double taps; long presses on the shutter use
        // their own stream.
        RxView.clicks(filterButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(filterClickObserver);
        RxView.clicks(flashButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(flashClickObserver);
        RxView.clicks(cameraSwitchButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(cameraSwitchObserver);
        RxView.clicks(downloadButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(downloadClickObserver);
        RxView.clicks(beautifyButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(beautifyClickObserver);
        RxView.clicks(closeButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(closeClickObserver);
        RxView.clicks(returnButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(returnClickObserver);
        RxView.clicks(takeButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(recordTakeObserver);
        RxView.longClicks(takeButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(recordStartObserver);
        RxView.clicks(nextStepText).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(nextStepObserver);

        // Plain listeners for the text box, video player, dialogs, downloader and filter list,
        // which are not driven through Rx.
        photoTextEdit.setOnTouchListener(touchListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnCompletionListener(completionListener);
        recordErrorDialog.setDismissListener(dismissListener);
        uploadDialog.setListener(uploadDialogListener);
        downloader.setDownloadListener(downloadListener);
        filterAdapter.setConfirmCallback(filterSelectListener);
    }

    private void disposeSubscriptions() {
        // Each handle is checked because its pipeline may not have been started yet.
        if (null != photoDisposable) photoDisposable.dispose();
        if (null != recordDisposable) recordDisposable.dispose();
        if (null != countdownDisposable) countdownDisposable.dispose();
        if (null != downloadDisposable) downloadDisposable.dispose();
    }

    /**
     * 初始化图片文件路径
     */
    private void initImagePath() {
        // The image path is fixed for the screen; unlike the video name it carries no timestamp.
        imagePath = StorageUtil.getDefaultDir() + "/smeeth.jpg";
    }

    /**
     * 初始化视频文件路径
     */
    private void initVideoPath() {
        // The name ends with the current milliseconds and .mp4, so each recording gets a separate
        // file in the default directory.
        videoPath = StorageUtil.getDefaultDir() + "/smeeth" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * 倒计时
     */
    private void startCountdown() {
        // interval(0, 1 s) emits 0 at once and then every second; take(4) stops after 3, so
        // completion, and with it recording, comes three seconds after the long press.
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .take(4L)
                .subscribe(countdownObserver);
    }

    /**
     * 开始录制
     */
    private void startRecording() {
        countdownText.setVisibility(View.INVISIBLE);
        showNotice(getResources().getString(R.string.tvVrs_TextStart_text));
        // interval(1 s) with take(30) limits a recording to thirty ticks, the first one after a
        // second; bindToLifecycle stops the ticks if the activity ends.
        Observable.interval(1L, TimeUnit.SECONDS)
                .take(30L)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(recordObserver);
    }

    /**
     * 结束录制
     */
    private void stopRecording() {
        // Disposing first stops further ticks and keeps the completion path from calling this a
        // second time; then the camera is asked to finish the file.
        recordDisposable.dispose();
        cameraView.endRecording(recordProgressListener);
    }

    private String getRecordState() {
        return recordState;
    }

    private String getVideoPath() { return videoPath; }

    private String getImagePath() { return imagePath; }

    /**
     * 设置UI状态
     *
     * @param state 状态码
     */
    private void setUiState(String state) {
        // recordState is written only here, so every state change also updates visibility.
        recordState = state;
        switch (state) {
            // Standby: the camera and its controls are shown and all result views are hidden.
            case "1":
                closeButton.setVisibility(View.VISIBLE);
                cameraSwitchButton.setVisibility(View.VISIBLE);
                beautifyButton.setVisibility(View.VISIBLE);
                recordHintText.setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.VISIBLE);
                takeButton.setVisibility(View.VISIBLE);
                setTakeButtonIcon(R.drawable.lens_white_start);
                imageSurface.setVisibility(View.INVISIBLE);
                photoTextEdit.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                nextStepText.setVisibility(View.INVISIBLE);
                recordInfoView.setVisibility(View.INVISIBLE);
                countdownText.setVisibility(View.INVISIBLE);
                notUploadProgressText.setVisibility(View.INVISIBLE);
                uploadHighlightText.setVisibility(View.INVISIBLE);
                uploadProgressText.setVisibility(View.INVISIBLE);
                returnButton.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.INVISIBLE);
                break;
            // Countdown: camera, close button, progress bar with its labels and the countdown
            // digit are shown; the setting buttons are hidden so they cannot change during
            // capture.
            case "2":
                cameraView.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                takeButton.setVisibility(View.VISIBLE);
                notUploadProgressText.setVisibility(View.VISIBLE);
                uploadHighlightText.setVisibility(View.VISIBLE);
                uploadProgressText.setVisibility(View.VISIBLE);
                countdownText.setVisibility(View.VISIBLE);
                recordHintText.setVisibility(View.INVISIBLE);
                recordInfoView.setVisibility(View.INVISIBLE);
                cameraSwitchButton.setVisibility(View.INVISIBLE);
                imageSurface.setVisibility(View.INVISIBLE);
                photoTextEdit.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                nextStepText.setVisibility(View.INVISIBLE);
                returnButton.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.INVISIBLE);
                filterButton.setVisibility(View.INVISIBLE);
                beautifyButton.setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.INVISIBLE);
                break;
            // Recording: like the countdown, but the digit is replaced by the record info with the
            // blinking icon and seconds.
            case "3":
                cameraView.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                takeButton.setVisibility(View.VISIBLE);
                notUploadProgressText.setVisibility(View.VISIBLE);
                uploadHighlightText.setVisibility(View.VISIBLE);
                uploadProgressText.setVisibility(View.VISIBLE);
                recordInfoView.setVisibility(View.VISIBLE);
                recordHintText.setVisibility(View.INVISIBLE);
                cameraSwitchButton.setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.INVISIBLE);
                countdownText.setVisibility(View.INVISIBLE);
                imageSurface.setVisibility(View.INVISIBLE);
                photoTextEdit.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                nextStepText.setVisibility(View.INVISIBLE);
                returnButton.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.INVISIBLE);
                filterButton.setVisibility(View.INVISIBLE);
                beautifyButton.setVisibility(View.INVISIBLE);
                break;
            // Preview: the camera is hidden and the title box, next, download and return controls
            // are shown.
            case "0":
                photoTextEdit.setVisibility(View.VISIBLE);
                nextStepText.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                returnButton.setVisibility(View.VISIBLE);
                imageSurface.setVisibility(View.VISIBLE);
                // For a photo (uploadType "2") the video view is GONE; for a video it is visible.
                if ("2".equals(uploadType)) {
                    videoView.setVisibility(View.GONE);
                } else {
                    videoView.setVisibility(View.VISIBLE);
                }
                cameraView.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
                cameraSwitchButton.setVisibility(View.INVISIBLE);
                beautifyButton.setVisibility(View.INVISIBLE);
                recordHintText.setVisibility(View.INVISIBLE);
                takeButton.setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.INVISIBLE);
                filterButton.setVisibility(View.INVISIBLE);
                recordInfoView.setVisibility(View.INVISIBLE);
                countdownText.setVisibility(View.INVISIBLE);
                notUploadProgressText.setVisibility(View.INVISIBLE);
                uploadHighlightText.setVisibility(View.INVISIBLE);
                uploadProgressText.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void initAnimations() {
        // One-second fade used for each countdown digit.
        countdownAnimation = new AlphaAnimation(1, 0);
        countdownAnimation.setDuration(1000);

        // Slides from one own height below its place up to its place (Y from 1 to 0), while
        // fadeInAnimation runs beside it, both over 400 ms.
        Animation slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0
        );
        slideInAnimation.setDuration(400);

        Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(400);

        // true makes both parts share the accelerate interpolator set on the set.
        showPanelAnimation = new AnimationSet(true);
        showPanelAnimation.addAnimation(slideInAnimation);
        showPanelAnimation.addAnimation(fadeInAnimation);
        showPanelAnimation.setInterpolator(new AccelerateInterpolator());

        // Reverse of the show motion: slides down by its own height while fading out.
        Animation slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1
        );
        slideOutAnimation.setDuration(400);
        slideOutAnimation.setAnimationListener(slideOutListener);

        Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(400);

        hidePanelAnimation = new AnimationSet(true);
        hidePanelAnimation.addAnimation(slideOutAnimation);
        hidePanelAnimation.addAnimation(fadeOutAnimation);
        hidePanelAnimation.setInterpolator(new AccelerateInterpolator());
    }

    private void showNotice(String text) {
        noticeText.setText(text);
        noticeToast.show();
    }

    private void playVideo(String path) {
        // An empty path is ignored; otherwise the file replaces the current source and playback
        // starts.
        if (TextUtils.isEmpty(path)) return;
        videoView.setVideoPath(path);
        videoView.start();
    }

    /**
     * Stores the mode, shows the matching icon with the same image as placeholder so it appears at
     * once, and applies the mode to the camera.
     */
    private void setFlashMode(String flash, int img) {
        flashMode = flash;
        RequestOptions options = new RequestOptions().placeholder(img);
        Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(img)).apply(options).into(flashButton);
        cameraView.setFlashLightMode(flashMode);
    }

    private void setTakeButtonIcon(int resourceId) {
        RequestOptions options = new RequestOptions().placeholder(resourceId);
        Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(resourceId)).apply(options).into(takeButton);
    }

    /**
     * Only records the flag and the icon; callers start the show or hide animation themselves.
     */
    private void setFilterPanelHidden(boolean hide, int resourceId) {
        filterPanelHidden = hide;
        RequestOptions options = new RequestOptions().placeholder(resourceId);
        Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(resourceId)).apply(options).into(filterButton);
    }

    private void setUseBackCamera(boolean useBack, int resourceId) {
        useBackCamera = useBack;
        RequestOptions options = new RequestOptions().placeholder(resourceId);
        Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(resourceId)).apply(options).into(cameraSwitchButton);
        // switchCamera toggles the camera, so useBackCamera has to flip together with it to stay
        // in step.
        cameraView.switchCamera();
    }

    private String getFilterConfig() {
        // Joins the effect and beautify strings with a space, and trim drops the space when either
        // is empty. Example: "" and "@beautify face 1" give "@beautify face 1"; two empty strings
        // give "".
        return (filterConfig + " " + beautifyFilter).trim();
    }

    private void setBeautifyFilter(String filter, int resourceId) {
        beautifyFilter = filter;
        RequestOptions options = new RequestOptions().placeholder(resourceId);
        Glide.with(HLLensUploadActivity.this).load(Integer.valueOf(resourceId)).apply(options).into(beautifyButton);
        // The whole combined config is reapplied, so the selected colour effect stays in place
        // when beautify is toggled.
        cameraView.setFilterWithConfig(getFilterConfig());
    }

    /**
     * Builds the crop destination in the external Download folder; without write permission it
     * requests it with code 2 and returns null, otherwise it creates the folder if needed, removes
     * any file of that name and returns the file URI.
     */
    private Uri createCropUri(String name) {
        final String fileName = name + ".jpg";
        final String dir = Environment.getExternalStorageDirectory() + "/Download/";
        final File file = new File(dir, fileName);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return null;
        }
        try {
            File destFileDir = new File(dir);
            if (!destFileDir.exists()) destFileDir.mkdirs();
            if (file.exists()) file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    private void startCrop(Uri resultUri) {
        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,     // 支持文件写入功能
                Manifest.permission.READ_EXTERNAL_STORAGE       // 支持文件读取功能
        };
        // 检查存储权限后裁剪封面
        if (EasyPermissions.hasPermissions(this, perms)) {
            // The destination name carries the current milliseconds, so each crop gets its own
            // file.
            Uri destinationUri = createCropUri("crop" + System.currentTimeMillis());
            UCrop.Options options = new UCrop.Options();
            options.setToolbarColor(ContextCompat.getColor(this, R.color.black));
            options.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setToolbarTitle(getResources().getString(R.string.selectCoverRange));
            // Cropping to a square of at most 1000×1000 happens only for entry "2"; the result
            // comes back through onActivityResult with UCrop.REQUEST_CROP.
            if ("2".equals(fromWhere)) {
                UCrop.of(resultUri, destinationUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(1000, 1000)
                        .withOptions(options)
                        .start(this);
            }
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getResources().getString(R.string.openPermissions),
                    100,
                    perms
            );
        }
    }

    @Override
    public void onPermissionsDenied(int code, List<String> list) {
        // The denial dialog appears only when a permission is permanently denied; an ordinary
        // denial does nothing here.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) new PermissionDeniedDialog(this, list);
    }

    @Override
    public void onPermissionsGranted(int code, List<String> list) {
        // Recreating reruns onCreate, so setupCamera finds the permissions and configures the
        // camera.
        recreate();
    }

    /**
     * Files go to a subfolder of the public Downloads directory, named with the current
     * milliseconds plus the given suffix such as ".mp4"; the path is also kept in downloadPath.
     */
    private String createDownloadPath(String postfix) {
        downloadPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/smeeth/" + System.currentTimeMillis() + postfix;
        return downloadPath;
    }

    /**
     * Disabled during the countdown so neither a tap nor a long press acts until recording begins.
     */
    private void setTakeButtonEnabled(boolean status) {
        takeButton.setEnabled(status);
    }

    /**
     * 触摸点是否落在输入框之外
     */
    private boolean shouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText can lead to hiding; any other focused view, or none, returns
        // false.
        if (null == v || !(v instanceof EditText)) return false;
        int[] location = {0, 0};
        v.getLocationInWindow(location);
        int left = location[0], top = location[1];
        int bottom = top + v.getHeight();
        int right = left + v.getWidth();
        // The view's window position is compared with the touch using strict bounds, so a touch
        // exactly on an edge counts as outside. Example: a box at left 0, top 1500, 1080 wide and
        // 200 high; a touch at y 1000 is outside and the keyboard is hidden.
        return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
    }

    private void hideKeyboard(IBinder binder) {
        // Without a window token there is no window to hide the keyboard from.
        if (null == binder) return;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly on screen.
        inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
