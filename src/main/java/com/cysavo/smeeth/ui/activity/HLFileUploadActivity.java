/*
 * Lets the user pick a local MP4 video or JPEG image, crop images with UCrop, preview the result
 * and publish it. onCreate reads the extras, wires the views, then launches the system picker. The
 * picked content comes back through onActivityResult, which either checks the video's size and
 * loops it in a VideoView, or sends the image through one or two crop passes. Storage permissions
 * are requested through EasyPermissions before picking or cropping, and a grant reopens the
 * picker. On release, a video goes to UploadMoneyDialog with its resolved file path. An image is
 * uploaded on a worker thread whose callback pushes the server's JSON reply through an RxJava
 * emitter back to the main thread.
 */
package com.cysavo.smeeth.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.MediaPathResolver;
import com.cysavo.smeeth.logic.NoticeToast;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.PermissionDeniedDialog;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;
import com.cysavo.smeeth.ui.dialog.UploadMoneyDialog;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Extends RxAppCompatActivity so bindToLifecycle can tie the image upload stream to this
 * activity's lifecycle, and implements the EasyPermissions callbacks for the storage requests made
 * before picking and cropping.
 */
public class HLFileUploadActivity extends RxAppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    private ImageView cutPhotoView;
    private ImageView cancelView;
    private VideoView videoView;
    private ChatroomUploader photoUploader;
    private DynamicUploader videoUploader;
    private EditText photoTextEdit;
    private TextView releaseView;
    private NoticeToast noticeToast;
    private TextView noticeText;
    private UploadMoneyDialog uploadPayDialog;
    /**
     * cropUri holds the latest UCrop output and is the main uploaded image; coverUri is the
     * second, square crop used only in mode "2"; videoUri is the picked content Uri used for size
     * checks and playback, while videoPathUri is its resolved filesystem path handed to the
     * payment dialog.
     */
    private Uri cropUri,coverUri, videoUri, videoPathUri;
    /**
     * Assigned in uploadSource.subscribe before the worker thread starts, and read later by both
     * uploader callbacks to push their reply into the stream.
     */
    private ObservableEmitter<Object> emitter;
    /**
     * True until the first crop result in mode "2" arrives; after that the next startCrop uses the
     * square cover settings. Nothing here sets it back to true.
     */
    private boolean isCutRange = true;
    private String fromWhere = "";          // 来自哪个UI；1：发布要播放的视频和选择文件夹；2：发布要发布的视频和封面
    private String mediaPath = "";          // 发布的媒体类型
    private String uploadUseTool = "";      // 选择使用动态还是私信
    private String mrId;                    // 直播间ID
    private String dyId;                    // 动态ID

    /**
     * Runs before any child sees the touch: a press outside the focused EditText hides the
     * keyboard, and the event is still dispatched normally so other views keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isTouchOutsideEditText(view, event)) {
                hideSoftInput(view.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void hideKeyboard(View v) {
        // 隐藏键盘
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled picker or crop screen ends the activity, including either of the two crop
        // passes in mode "2".
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        switch (requestCode) {
            case 600:           // 跳转到文件管理页面，获取文件管理的返回值
                if (data.getData() == null) return;
                // The MIME type comes from the content resolver; String.valueOf turns a null type
                // into "null", which, like any type other than the two below, matches no case and
                // leaves the screen unchanged.
                switch (String.valueOf(getContentResolver().getType(data.getData()))) {
                    case "video/mp4":
                        setViewVisibility(View.GONE, View.VISIBLE);
                        setMediaPath("video/mp4");
                        parseVideoIntent(data);
                        // getFileSize gives the size in bytes or -1. Example: a 35,000,000-byte
                        // file exceeds 31,000,000, so the toast shows the limit "30" and the
                        // activity closes; a 20,000,000-byte file falls through to playback.
                        if (-1 == getFileSize(videoUri)){      // 无法取得视频文件大小
                            finish();
                            return;
                        }else if (31000000 < getFileSize(videoUri)){      // 视频文件不能大于30M
                            showToast(getResources().getString(R.string.uploadVideoMaxSize,"30"));
                            finish();
                            return;
                        }
                        playVideo(String.valueOf(videoUri));
                        break;
                    case "image/jpeg":
                        setViewVisibility(View.VISIBLE, View.GONE);
                        setMediaPath("image/jpeg");
                        // An image picked here gets one crop; isCutRange is still true, so
                        // startCrop uses the 9:16 range settings.
                        startCrop(data.getData());
                        break;
                }
                break;

            case UCrop.REQUEST_CROP:    // 跳转到图片剪裁页面，获取剪裁页面的返回值
                // fromWhere decides how many crop passes run: one in mode "1", two in mode "2".
                switch (fromWhere) {
                    case "1":   // 来自截取要发布的图片
                        setViewVisibility(View.VISIBLE, View.GONE);
                        cropUri = UCrop.getOutput(data);
                        Glide.with(this)
                                .load(cropUri)
                                .into(cutPhotoView);
                        break;
                    case "2":   // 来自截取要发布的视频播放范围和视频封面
                        if (isCutRange){    // 截取播放范围
                            isCutRange = false;
                            // The first pass stored a 9:16 crop; feeding that output straight back
                            // into startCrop, which now sees isCutRange false, opens the 1:1 cover
                            // crop on the already cropped image.
                            cropUri = UCrop.getOutput(data);
                            startCrop(cropUri);
                        }else {             // 截取视频封面
                            // The second result becomes the cover that uploadSource sends
                            // alongside cropUri in mode "2".
                            coverUri = UCrop.getOutput(data);
                            Glide.with(this)
                                    .load(cropUri)
                                    .into(cutPhotoView);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: readIntentExtras sets fromWhere, which openFilePicker uses to choose the
        // MIME filter, and initViews must run before any result or lifecycle callback touches the
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload);
        readIntentExtras();
        initViews();
        openFilePicker();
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
                if (TextUtils.isEmpty(photoTextEdit.getText().toString().trim())) {
                    photoTextEdit.setHint(getResources().getString(R.string.et_PhotoText_hint));
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pause when a video was picked; in image mode the VideoView is never started.
        if (videoUri != null) {
            // 暂停播放
            videoView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setVideoPath reloads the file, so returning to the foreground restarts the preview from
        // the beginning rather than resuming it.
        if (videoUri != null) {
            // 重新播放
            playVideo(String.valueOf(videoUri));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
    }

    /**
     * 读取前一个Activity的传值
     */
    private void readIntentExtras() {
        // Without extras every field keeps its default, so fromWhere stays empty and
        // openFilePicker adds no type filter. If the bundle lacks a key, m_r_id and dy_id fall
        // back to empty strings, but fromWhere and uploadUseTool become null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) return;
        fromWhere = bundle.getString("fromWhere");
        uploadUseTool = bundle.getString("uploadUseTool");
        mrId = bundle.getString("m_r_id", "");
        dyId = bundle.getString("dy_id", "");
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // The listener fields are initialized with the instance, so they already exist when these
        // setters run.
        videoView = findViewById(R.id.vvAfu_VideoPlayer);
        cutPhotoView = findViewById(R.id.ivAfu_CutPhoto);
        cutPhotoView.setOnClickListener(cutClickListener);
        cancelView = findViewById(R.id.ivAfu_Cancel);
        cancelView.setOnClickListener(cancelClickListener);
        releaseView = findViewById(R.id.tvAfu_Release);
        releaseView.setOnClickListener(releaseClickListener);
        photoTextEdit = findViewById(R.id.etAfu_PhotoText);
        photoTextEdit.setOnTouchListener(touchListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnCompletionListener(completionListener);
        Glide.with(this)
                .load(R.drawable.return_white)
                .into(cancelView);
        // DynamicUploader serves mode "2" (range crop plus cover) and ChatroomUploader serves mode
        // "1" in uploadSource; both report back through callbacks that feed the shared emitter.
        videoUploader = new DynamicUploader();
        videoUploader.setCallback(videoUploadCallback);
        photoUploader = new ChatroomUploader();
        photoUploader.setCallback(photoUploadCallback);
        uploadPayDialog = new UploadMoneyDialog();
        uploadPayDialog.setListener(uploadListener);

        // 系统级的通知
        NoticeToast.Builder builder = new NoticeToast.Builder(this);
        builder.setGravity(Gravity.CENTER, 0, 0);
        builder.setLayout(R.layout.view_toast_notice);
        noticeToast = builder.build();

        // 轻提示消息内容
        noticeText = noticeToast.findViewById(R.id.tvVtn_NoticeText);
    }

    /**
     * 打开本地文件
     */
    private void openFilePicker() {
        String[] mPermissionList = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Without both storage permissions it asks with request code 200 and returns; a grant
        // arrives in onPermissionsGranted, which calls this method again.
        if (!EasyPermissions.hasPermissions(this, mPermissionList)) {
            EasyPermissions.requestPermissions(this,
                    getResources().getString(R.string.openPermissions),
                    200, mPermissionList);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        switch (fromWhere) {
            case "1":
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp4", "image/jpeg"});
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                break;

            case "2":
                intent.setType("image/jpeg");
                break;
        }
        // Request code 600 is the case onActivityResult uses to read the chosen Uri.
        startActivityForResult(intent, 600);
    }

    /**
     * 发布，最终请求
     */
    private void submitUpload() {
        // Disabled against double submits; uploadListener.onDismiss or a failed image upload
        // enables it again.
        releaseView.setEnabled(false);
        // A video goes to the payment dialog, which performs the release itself and answers
        // through uploadListener; its arguments carry the resolved file path, not the content Uri.
        // Images are uploaded directly in the else branch.
        if ("video/mp4".equals(getMediaPath())) {
            Bundle bundle = new Bundle();
            bundle.putString("m_r_id", mrId);
            bundle.putString("fromWhere", "1");
            bundle.putString("title", photoTextEdit.getText().toString().trim());
            bundle.putString("path", String.valueOf(videoPathUri));
            bundle.putString("type", "1");
            bundle.putString("uploadUseTool", uploadUseTool);
            bundle.putString("dy_id", dyId);
            uploadPayDialog.setArguments(bundle);
            uploadPayDialog.show(getSupportFragmentManager(), "hlFileUpLoadMoneyDialogFragment");
        } else {
            // bindToLifecycle ends the subscription with the activity, and observeOn moves the
            // uploader's reply, which arrives on the worker thread, onto the main thread before
            // uploadObserver touches views.
            Observable.create(uploadSource)
                    .compose(bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(uploadObserver);
        }
    }

    /**
     * 创建图片剪切的临时文件
     *
     * @param name
     * @return
     */
    private Uri createCropFile(String name) {
        // Builds Download/<name>.jpg under external storage; startCrop passes a "crop" plus
        // milliseconds name, so each call gets its own file.
        String cropFileName = name + ".jpg";
        String cropFilePath = String.valueOf(Environment.getExternalStorageDirectory() + "/Download/");
        File file = new File(cropFilePath, cropFileName);
        // Without write permission it requests it with code 2 and returns null instead of a Uri.
        if (ContextCompat.checkSelfPermission(HLFileUploadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(HLFileUploadActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return null;
        }
        // An existing file of the same name is deleted so UCrop writes a new one; errors from
        // mkdirs or delete are only printed, and the file Uri is returned either way.
        try {
            File mf = new File(cropFilePath);
            if (!mf.exists()) {
                mf.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    /**
     * 根据不同的系统版本，取得选取图片的真实路径
     *
     * @param mContext   活动上下文
     * @param uriFromAlbum Uri
     * @return String
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromUri(Context mContext, Uri uriFromAlbum) {
        // Returns null when no branch matches or a lookup finds nothing.
        String imagePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(mContext, uriFromAlbum)) {
            // 如果是document类型的uri,则通过document id处理
            if (isExternalStorageDocument(uriFromAlbum)) {
                // ExternalStorageProvider
                String docId = DocumentsContract.getDocumentId(uriFromAlbum);
                // Example: docId "primary:DCIM/a.mp4" splits into type "primary" and "DCIM/a.mp4",
                // giving the external storage directory plus "/DCIM/a.mp4"; any other volume type
                // leaves the path null.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    imagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uriFromAlbum)) {
                String id = DocumentsContract.getDocumentId(uriFromAlbum);
                // The downloads document id must be numeric here; otherwise the path stays null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    imagePath = queryDataColumn(mContext, contentUri, null, null);
                } catch (NumberFormatException e) {
                    imagePath = null;
                }
            } else if (isMediaDocument(uriFromAlbum)) {
                // MediaProvider
                String docId = DocumentsContract.getDocumentId(uriFromAlbum);
                // Example: docId "video:42" selects the Video table and queries _id=? with "42"; a
                // type other than image, video or audio leaves contentUri null.
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                imagePath = queryDataColumn(mContext, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uriFromAlbum.getScheme())) {
            // 如果是 content 类型的 Uri
            imagePath = queryDataColumn(mContext, uriFromAlbum, null, null);
        } else if ("file".equalsIgnoreCase(uriFromAlbum.getScheme())) {
            // 如果是 file 类型的 Uri，直接获取图片对应的路径
            imagePath = uriFromAlbum.getPath();
        }
        return imagePath;
    }

    /**
     * 显示系统级的通知
     *
     * @param noticeContent String
     */
    private void showToast(String noticeContent) {
        // Reuses the single toast built in initViews, replacing its text each time.
        noticeText.setText(noticeContent);
        noticeToast.show();
    }

    /**
     * Matches on the provider authority only; these document checks are also used by
     * parseVideoIntent.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * 关于该选择的媒体类型
     */
    public String getMediaPath() {
        return mediaPath;
    }

    /**
     * 取得一个视频文件大小
     *
     * @param uri 路径Uri
     */
    private int getFileSize(Uri uri) {
        // Queries all columns and reads OpenableColumns.SIZE from the first row. It returns -1
        // when the cursor is null or empty, the size is null, or any exception is thrown, and the
        // finally block closes the cursor on every path. getInt reads the size as an int.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(index)) {
                    return cursor.getInt(index);
                }
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * 播放视频
     *
     * @param pathString 本地的视频路径
     */
    private void playVideo(String pathString) {
        // Empty paths are ignored. Callers pass String.valueOf(videoUri), a content Uri string,
        // which setVideoPath parses back into a Uri.
        if (TextUtils.isEmpty(pathString)) return;
        videoView.setVideoPath(pathString);
        videoView.start();
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens PermissionDeniedDialog; an ordinary denial does nothing
        // and leaves the screen empty.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionDeniedDialog(this, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs for both request codes 200 and 100, so a grant following startCrop's request
        // reopens the picker rather than resuming the crop.
        openFilePicker();
    }

    /**
     * 剪切图片
     */
    public void startCrop(Uri imageUri) {
        String[] mPermissionList = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Asks with request code 100 and returns without cropping when either storage permission
        // is missing.
        if (!EasyPermissions.hasPermissions(this, mPermissionList)) {
            EasyPermissions.requestPermissions(this,
                    getResources().getString(R.string.openPermissions),
                    100, mPermissionList);
            return;
        }
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.black));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // The timestamp gives each crop its own file, so the range crop and the cover crop in mode
        // "2" do not overwrite each other.
        String fileName = "crop" + System.currentTimeMillis();
        // The range crop is 9:16 capped at 1080x1920 and the cover is 1:1 capped at 1000x1000;
        // both output JPEG and return to onActivityResult under UCrop.REQUEST_CROP.
        if (isCutRange){
            options.setToolbarTitle(getResources().getString(R.string.selectCutRange));
            UCrop.of(imageUri, createCropFile(fileName))
                    .withAspectRatio(9, 16)
                    .withMaxResultSize(1080, 1920)
                    .withOptions(options)
                    .start(this);
        }else {
            options.setToolbarTitle(getResources().getString(R.string.selectCoverRange));
            UCrop.of(imageUri, createCropFile(fileName))
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(1000, 1000)
                    .withOptions(options)
                    .start(this);
        }
    }

    /**
     * 解析Video路径
     */
    private void parseVideoIntent(Intent data) {
        // videoUri keeps the picked content Uri for size and playback; videoPathUri is the
        // filesystem path for the dialog. Media-provider documents go through MediaPathResolver,
        // everything else through getRealPathFromUri, whose null result leaves videoPathUri null.
        videoUri = data.getData();
        if (isMediaDocument(videoUri)) {
            videoPathUri = Uri.parse(MediaPathResolver.resolve(this, data.getData()));
        } else {
            String realPath = getRealPathFromUri(this, data.getData());
            videoPathUri = realPath == null ? null : Uri.parse(realPath);
        }
    }

    /**
     * 设置要发布的媒体类型
     *
     * @param mediaPath 媒体类型
     */
    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /**
     * 设置控件的显示和隐藏
     *
     * @param cutPhotoView 截取的照片播放器
     * @param videoView    视频播放器
     */
    private void setViewVisibility(int cutPhotoView, int videoView) {
        // The parameters are View visibility constants that shadow the fields of the same name,
        // hence the this. prefix on the views.
        this.cutPhotoView.setVisibility(cutPhotoView);
        this.videoView.setVisibility(videoView);
    }

    /**
     * 专门为相册选择图片出来图片的真实的地址
     *
     * @param context       activity上下文
     * @param mediaUri      Uri
     * @param selection     dataColumn
     * @param selectionArgs dataColumn参数
     * @return string
     */
    public static String queryDataColumn(Context context, Uri mediaUri, String selection, String[] selectionArgs) {
        // Projects only the _data column and returns the first row's value, or null when the
        // cursor is null or empty. getColumnIndexOrThrow throws if the column is absent; that
        // exception reaches the caller after finally closes the cursor.
        String filePath = null;
        String[] dataColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mediaUri, dataColumn, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * 屏幕点击非EditView的处理
     */
    private boolean isTouchOutsideEditText(View mView, MotionEvent event) {
        // Only a focused EditText counts; any other view, or none, returns false. Example: a
        // 300x100 field at (20, 400) keeps the keyboard for a touch at (50, 450) but hides it for
        // (50, 520); a touch exactly on an edge counts as outside because the comparisons are
        // strict.
        if ((mView != null) && (mView instanceof EditText)) {
            int[] l = {0, 0};
            mView.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + mView.getHeight(),
                    right = left + mView.getWidth();
            return !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return false;
    }

    /**
     * 隐藏软键盘
     *
     * @param token 凭证
     */
    private void hideSoftInput(IBinder token) {
        // A null token leaves nothing to hide from; HIDE_NOT_ALWAYS keeps a keyboard the user
        // opened explicitly.
        if (token != null) {
            InputMethodManager mInputer = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputer.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 请求失败的数据处理
     */
    private void showApiError(String returnValue, String returnMsg) {
        // Skips when the activity is finishing or the shared dialog instance is already showing,
        // so repeated failures do not stack dialogs.
        if (isFinishing()) return;
        if (ApiErrorDialogFragment.getInstance().isShowing()) return;
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", returnValue);
        bundle.putString("api_error_msg", returnMsg);
        ApiErrorDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), "hlApiErrorDialogFragment");
    }

    /**
     * Receives the outcome of the video release that UploadMoneyDialog performs.
     */
    private UploadMoneyDialog.UploadListener uploadListener=new UploadMoneyDialog.UploadListener() {

        @Override
        public void onDismiss() {
            // Restores the release button disabled in submitUpload and restarts the preview behind
            // the closed dialog.
            releaseView.setEnabled(true);
            if (videoUri != null) {
                // 重新播放
                playVideo(String.valueOf(videoUri));
            }

        }

        @Override
        public void onClose() {
            // 关闭Activity
            videoView.pause();
            finish();
        }

        @Override
        public void onReleaseSuccess(String returnValue) {
            showToast(getResources().getString(R.string.releaseSuccess));
            // Only mode "1" reports RESULT_OK to the caller; mode "2" finishes with the default
            // result.
            if ("1".equals(fromWhere)) {
                setResult(RESULT_OK);
            }
            photoTextEdit.setText("");

            videoView.pause();
            finish();
        }

    };


    /**
     * Success and failure both push the raw reply string into the stream, so uploadObserver tells
     * them apart by returnValue; used in mode "2".
     */
    private DynamicUploader.DynamicUploadCallback videoUploadCallback = new DynamicUploader.DynamicUploadCallback() {
        @Override
        public void onSuccess(String data) {
            emitter.onNext(data);
        }

        @Override
        public void onFailure(String retData) {
            emitter.onNext(retData);
        }
    };

    /**
     * Same forwarding as videoUploadCallback, for the single-image upload in mode "1".
     */
    private ChatroomUploader.ChatroomUploadCallback photoUploadCallback = new ChatroomUploader.ChatroomUploadCallback() {
        @Override
        public void onSuccess(String data) {
            emitter.onNext(data);
        }

        @Override
        public void onFailure(String retData) {
            emitter.onNext(retData);
        }
    };

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog and does not
     * call the completion listener for it.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            return true;
        }
    };
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // Restarting on completion makes the preview loop.
            player.start();
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Clears the hint when the finger lifts; returning false lets the EditText still take
            // focus and place the cursor, and onKeyUp restores the hint for blank text.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                photoTextEdit.setHint("");
            }
            return false;
        }
    };

    private View.OnClickListener cutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the image only dismisses the keyboard.
            hideKeyboard(v);
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener releaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitUpload();
        }
    };

    private ObservableOnSubscribe<?> uploadSource = new ObservableOnSubscribe<Object>() {
        @Override
        public void subscribe(ObservableEmitter<Object> e) {
            // The emitter is stored before the upload thread starts, so the uploader callbacks can
            // reach it.
            emitter = e;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Mode "1" sends the single crop; mode "2" sends the range crop and the cover.
                    // Any other fromWhere starts a thread that does nothing, and the stream never
                    // emits.
                    switch (fromWhere){
                        case "1":
                            photoUploader.upload(cropUri.getPath(),
                                    SessionStore.getDecodedPayload(),
                                    SessionStore.getMemberId(),
                                    photoTextEdit.getText().toString().trim(),
                                    "2", "0",mrId, dyId);
                            break;
                        case "2":
                            videoUploader.upload(cropUri.getPath(),
                                    coverUri.getPath(),
                                    SessionStore.getDecodedPayload(),
                                    SessionStore.getMemberId(),
                                    photoTextEdit.getText().toString().trim(),
                                    "2", "0", "ALL");
                            break;
                    }
                }
            }).start();
        }
    };

    private Observer<? super Object> uploadObserver = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Object e) {
            try {
                // Each item is expected to be a JSON string with returnValue and returnMsg.
                JSONObject object = new JSONObject(String.valueOf(e));
                // returnValue "0" counts as success; any other value re-enables the release button
                // and shows the error dialog.
                if ("0".equals(object.optString("returnValue"))){
                    showToast(getResources().getString(R.string.releaseSuccess));
                    if ("1".equals(fromWhere)) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }else {
                    releaseView.setEnabled(true);
                    showApiError(object.optString("returnValue"), object.optString("returnMsg"));
                }
            } catch (JSONException ee) {
                // A reply that is not JSON only re-enables the button, with no message to the
                // user.
                releaseView.setEnabled(true);
            }
        }

        @Override
        public void onError(Throwable e) {
            // Any error in the stream closes the screen.
            finish();
        }

        @Override
        public void onComplete() {

        }
    };

}
