package com.cysavo.smeeth.base;

import android.content.Context;
import android.util.AttributeSet;

import org.wysaid.view.VideoPlayerGLSurfaceView;

/**
 * The older screens' video view: gpuimage's VideoPlayerGLSurfaceView, placed by their layouts.
 */
public class HLVideoPlayerGLSurfaceView extends VideoPlayerGLSurfaceView {

    public HLVideoPlayerGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
