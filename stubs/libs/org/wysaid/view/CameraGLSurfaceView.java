/*
 * Part of a plain stand-in for gpuimage-plus (org.wysaid:gpuimage-plus), which no registry
 * serves and whose native GL renderer and camera pipeline are not rebuilt here. The views are
 * plain Views with the library's names and the members the app calls: they keep the settings
 * they are given, take a plain bitmap as the picture, write a small placeholder file as the
 * recording, and report video playback as prepared and completed without decoding it.
 */
package org.wysaid.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.wysaid.camera.CameraInstance;

/**
 * The camera preview view: keeps the camera settings it is given and, for a picture, hands back
 * a plain bitmap of the picture size (no camera frames are rendered here).
 */
public class CameraGLSurfaceView extends SurfaceStandIn {
    private static final int PLAIN_PICTURE_COLOR = Color.DKGRAY;

    boolean mIsCameraBackForward = true;
    int mRecordWidth = 480;
    int mRecordHeight = 640;
    int mPictureWidth = 480;
    int mPictureHeight = 640;
    String mFlashLightMode;
    String mFilterConfig = "";
    private boolean mPreviewing = true;
    private OnCreateCallback mOnCreateCallback;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public CameraInstance cameraInstance() {
        return CameraInstance.getInstance();
    }

    public void presetCameraForward(boolean isBackForward) {
        mIsCameraBackForward = isBackForward;
    }

    public boolean isCameraBackForward() {
        return mIsCameraBackForward;
    }

    public void presetRecordingSize(int width, int height) {
        mRecordWidth = width;
        mRecordHeight = height;
    }

    /** The picture size; with isBigger the larger side goes to the height, as in portrait. */
    public void setPictureSize(int width, int height, boolean isBigger) {
        mPictureWidth = isBigger ? Math.min(width, height) : width;
        mPictureHeight = isBigger ? Math.max(width, height) : height;
    }

    /** Keeps the flash mode; false (and no change) without a flash or on the front camera. */
    public synchronized boolean setFlashLightMode(String mode) {
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                || !mIsCameraBackForward) {
            return false;
        }
        mFlashLightMode = mode;
        return true;
    }

    public void switchCamera() {
        mIsCameraBackForward = !mIsCameraBackForward;
        cameraInstance().stopCamera();
    }

    public void stopPreview() {
        mPreviewing = false;
    }

    public void setFilterWithConfig(String config) {
        mFilterConfig = config == null ? "" : config;
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        mOnCreateCallback = callback;
        if (callback != null && isSurfaceCreated()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCreateCallback != null) mOnCreateCallback.createOver();
                }
            });
        }
    }

    @Override
    void onSurfaceCreated() {
        mPreviewing = true;
        if (mOnCreateCallback != null) {
            mOnCreateCallback.createOver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cameraInstance().stopCamera();
    }

    /** Hands back a plain bitmap of the picture size (the filter config is not rendered). */
    public void takePicture(final TakePictureCallback photoCallback, Camera.ShutterCallback shutterCallback,
                            String config, float intensity, boolean isFrontMirror) {
        if (shutterCallback != null) {
            shutterCallback.onShutter();
        }
        takeShot(photoCallback);
    }

    public void takeShot(final TakePictureCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                Bitmap bitmap = null;
                if (mPreviewing) {
                    bitmap = Bitmap.createBitmap(mPictureWidth, mPictureHeight, Bitmap.Config.ARGB_8888);
                    new Canvas(bitmap).drawColor(PLAIN_PICTURE_COLOR);
                }
                callback.takePictureOK(bitmap);
            }
        });
    }

    public interface OnCreateCallback {
        void createOver();
    }

    public interface TakePictureCallback {
        void takePictureOK(Bitmap bmp);
    }
}
