package com.cysavo.smeeth.base;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import org.wysaid.view.VideoPlayerGLSurfaceView;

/**
 * The older screens' video view: gpuimage's VideoPlayerGLSurfaceView, placed by their layouts.
 */
public class HLVideoPlayerGLSurfaceView extends VideoPlayerGLSurfaceView {

    public HLVideoPlayerGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Plays a video: the older screens' name for setVideoUri. */
    public void playVideo(Uri uri, PlayPreparedCallback prepared, PlayCompletionCallback completion) {
        setVideoUri(uri, prepared, completion);
    }

    /** Stops and frees the player: the older screens' name for release. */
    public void stopPlayback() {
        release();
    }
}
