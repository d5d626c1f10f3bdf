/*
 * Part of a plain stand-in for gpuimage-plus (org.wysaid:gpuimage-plus), which no registry
 * serves and whose native GL renderer and camera pipeline are not rebuilt here. The views are
 * plain Views with the library's names and the members the app calls: they keep the settings
 * they are given, take a plain bitmap as the picture, write a small placeholder file as the
 * recording, and report video playback as prepared and completed without decoding it.
 */
package org.wysaid.camera;

import android.hardware.Camera;

/** The one camera the camera views share; opened when its parameters are first asked for. */
public class CameraInstance {
    private static CameraInstance mThisInstance;
    private Camera mCameraDevice;

    public static synchronized CameraInstance getInstance() {
        if (mThisInstance == null) {
            mThisInstance = new CameraInstance();
        }
        return mThisInstance;
    }

    /** The open camera's parameters, or null when no camera can be opened. */
    public synchronized Camera.Parameters getParams() {
        if (mCameraDevice == null) {
            try {
                mCameraDevice = Camera.open();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return mCameraDevice == null ? null : mCameraDevice.getParameters();
    }

    public synchronized void stopCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
        }
    }
}
