/*
 * Part of a plain stand-in for gpuimage-plus (org.wysaid:gpuimage-plus), which no registry
 * serves and whose native GL renderer and camera pipeline are not rebuilt here. The views are
 * plain Views with the library's names and the members the app calls: they keep the settings
 * they are given, take a plain bitmap as the picture, write a small placeholder file as the
 * recording, and report video playback as prepared and completed without decoding it.
 */
package org.wysaid.view;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The recording camera view. A recording is a small placeholder file (an MP4 "ftyp" header and
 * no frames) written at the asked path when recording starts.
 */
public class CameraRecordGLSurfaceView extends CameraGLSurfaceView {
    private static final byte[] PLACEHOLDER = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private boolean mIsRecording;

    public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized boolean isRecording() {
        return mIsRecording;
    }

    public void startRecording(final String filename, final StartRecordingCallback recordingCallback) {
        boolean success;
        synchronized (this) {
            success = !mIsRecording && writePlaceholder(filename);
            if (success) mIsRecording = true;
        }
        final boolean result = success;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordingCallback != null) recordingCallback.startRecordingOver(result);
            }
        });
    }

    public void endRecording(final EndRecordingCallback callback) {
        synchronized (this) {
            mIsRecording = false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.endRecordingOK();
            }
        });
    }

    private static boolean writePlaceholder(String filename) {
        if (filename == null) return false;
        File file = new File(filename);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PLACEHOLDER);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public interface StartRecordingCallback {
        void startRecordingOver(boolean success);
    }

    public interface EndRecordingCallback {
        void endRecordingOK();
    }
}
