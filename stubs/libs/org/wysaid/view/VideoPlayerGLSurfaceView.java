/*
 * Part of a plain stand-in for gpuimage-plus (org.wysaid:gpuimage-plus), which no registry
 * serves and whose native GL renderer and camera pipeline are not rebuilt here. The views are
 * plain Views with the library's names and the members the app calls: they keep the settings
 * they are given, take a plain bitmap as the picture, write a small placeholder file as the
 * recording, and report video playback as prepared and completed without decoding it.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;

/**
 * The video view. setVideoUri makes a player for the callers to hold and reports it prepared
 * and then completed; no video is decoded or drawn here.
 */
public class VideoPlayerGLSurfaceView extends SurfaceStandIn {
    private MediaPlayer mPlayer;
    private String mFilterConfig = "";
    private OnCreateCallback mOnCreateCallback;

    public VideoPlayerGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public synchronized MediaPlayer getPlayer() {
        return mPlayer;
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        mOnCreateCallback = callback;
        if (callback != null && isSurfaceCreated()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCreateCallback != null) mOnCreateCallback.createOK();
                }
            });
        }
    }

    @Override
    void onSurfaceCreated() {
        if (mOnCreateCallback != null) {
            mOnCreateCallback.createOK();
        }
    }

    public void setFilterWithConfig(String config) {
        mFilterConfig = config == null ? "" : config;
    }

    /** Replaces the player and reports it prepared, then completed, on the main thread. */
    public synchronized void setVideoUri(Uri uri, final PlayPreparedCallback playPreparedCallback,
                                         final PlayCompletionCallback playCompletionCallback) {
        release();
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getPlayer() != player) return;
                if (playPreparedCallback != null) playPreparedCallback.playPrepared(player);
                if (getPlayer() != player) return;
                if (playCompletionCallback != null) playCompletionCallback.playComplete(player);
            }
        });
    }

    public synchronized void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public interface OnCreateCallback {
        void createOK();
    }

    public interface PlayPreparedCallback {
        void playPrepared(MediaPlayer player);
    }

    public interface PlayCompletionCallback {
        void playComplete(MediaPlayer player);

        boolean playFailed(MediaPlayer mp, int what, int extra);
    }
}
