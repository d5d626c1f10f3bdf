/*
 * Part of a plain stand-in for gpuimage-plus (org.wysaid:gpuimage-plus), which no registry
 * serves and whose native GL renderer and camera pipeline are not rebuilt here. The views are
 * plain Views with the library's names and the members the app calls: they keep the settings
 * they are given, take a plain bitmap as the picture, write a small placeholder file as the
 * recording, and report video playback as prepared and completed without decoding it.
 */
package org.wysaid.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * What the library's GL views share here: a "surface" that exists while the view is attached,
 * shown and not paused (as a GLSurfaceView's does), and onSurfaceCreated once each time it comes.
 */
abstract class SurfaceStandIn extends View {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean paused;
    private boolean surfaceCreated;
    boolean fitFullView;

    SurfaceStandIn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called on the main thread each time the surface comes into being. */
    abstract void onSurfaceCreated();

    boolean isSurfaceCreated() {
        return surfaceCreated;
    }

    private void checkSurface() {
        boolean available = isAttachedToWindow() && isShown() && !paused;
        if (available && !surfaceCreated) {
            surfaceCreated = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (surfaceCreated) onSurfaceCreated();
                }
            });
        } else if (!available) {
            surfaceCreated = false;
        }
    }

    public void onPause() {
        paused = true;
        checkSurface();
    }

    public void onResume() {
        paused = false;
        checkSurface();
    }

    /** Kept for the callers; a plain view has no separate surface layer to order. */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    public void setFitFullView(boolean fit) {
        fitFullView = fit;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkSurface();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        checkSurface();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        checkSurface();
    }
}
