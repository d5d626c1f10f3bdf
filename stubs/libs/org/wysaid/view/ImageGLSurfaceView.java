/*
 * Part of a plain stand-in for gpuimage-plus (org.wysaid:gpuimage-plus), which no registry
 * serves and whose native GL renderer and camera pipeline are not rebuilt here. The views are
 * plain Views with the library's names and the members the app calls: they keep the settings
 * they are given, take a plain bitmap as the picture, write a small placeholder file as the
 * recording, and report video playback as prepared and completed without decoding it.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import javax.microedition.khronos.opengles.GL10;

/** Shows a bitmap in the chosen display mode (filters are not rendered). */
public class ImageGLSurfaceView extends SurfaceStandIn {
    private Bitmap mBitmap;
    private DisplayMode mDisplayMode = DisplayMode.DISPLAY_SCALE_TO_FILL;
    private OnSurfaceCreatedCallback mSurfaceCreatedCallback;
    private final RectF mDrawRect = new RectF();

    public ImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSurfaceCreatedCallback(OnSurfaceCreatedCallback callback) {
        mSurfaceCreatedCallback = callback;
    }

    @Override
    void onSurfaceCreated() {
        if (mSurfaceCreatedCallback != null) {
            mSurfaceCreatedCallback.surfaceCreated();
        }
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /** The renderer's size change: the bitmap is laid out again for the new size. */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        invalidate();
    }

    public void release() {
        mBitmap = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) return;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float bitmapWidth = mBitmap.getWidth();
        float bitmapHeight = mBitmap.getHeight();
        if (mDisplayMode == DisplayMode.DISPLAY_SCALE_TO_FILL) {
            mDrawRect.set(0, 0, viewWidth, viewHeight);
        } else {
            float scaleX = viewWidth / bitmapWidth;
            float scaleY = viewHeight / bitmapHeight;
            float scale = mDisplayMode == DisplayMode.DISPLAY_ASPECT_FILL
                    ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            float width = bitmapWidth * scale;
            float height = bitmapHeight * scale;
            mDrawRect.set((viewWidth - width) / 2, (viewHeight - height) / 2,
                    (viewWidth + width) / 2, (viewHeight + height) / 2);
        }
        canvas.save();
        canvas.clipRect(0, 0, viewWidth, viewHeight);
        canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mDrawRect, null);
        canvas.restore();
    }

    public enum DisplayMode {
        DISPLAY_SCALE_TO_FILL,
        DISPLAY_ASPECT_FILL,
        DISPLAY_ASPECT_FIT
    }

    public interface OnSurfaceCreatedCallback {
        void surfaceCreated();
    }
}
