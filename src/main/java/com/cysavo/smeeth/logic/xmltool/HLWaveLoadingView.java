/*
 * Draws a filled circle whose fill rises with progressValue and whose top edge is a sine wave that
 * drifts sideways. The animator is created on attach and cancelled on detach. It runs waveShift
 * from 0 to 1 every 1500 ms and invalidates on each step, and setProgressValue also invalidates.
 * onDraw rebuilds both paths on every frame from the current size, padding, level and shift, so
 * nothing is cached between frames.
 */
package com.cysavo.smeeth.logic.xmltool;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A round gauge filled with moving water up to the progress value (0..100), as the
 * WaveLoadingView it stands for in the app's layouts.
 */
public class HLWaveLoadingView extends View {

    private static final int WAVE_COLOR = Color.parseColor("#80FFC107");
    private static final int BORDER_COLOR = Color.parseColor("#FFC107");

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();
    private int progressValue;
    private float waveShift;
    private ValueAnimator waveAnimator;

    public HLWaveLoadingView(Context context) {
        this(context, null);
    }

    public HLWaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setColor(WAVE_COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border width is 2dp in pixels. onDraw also subtracts it from the radius so that the
        // stroke is not cut off at the view's edge.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(BORDER_COLOR);
    }

    /** The water level in percent; values outside 0..100 are held to it. */
    public void setProgressValue(int progress) {
        progressValue = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is made on each attach, so a view that is detached and attached again
        // starts a fresh, running cycle.
        waveAnimator = ValueAnimator.ofFloat(0f, 1f);
        waveAnimator.setDuration(1500);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveShift = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        waveAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (waveAnimator != null) {
            waveAnimator.cancel();
            waveAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        // The radius fits the smaller padded side, less the stroke width. For example, a 200 by
        // 160 area with a 4 px stroke gives a radius of 76.
        float radius = Math.min(width, height) / 2f - borderPaint.getStrokeWidth();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float top = cy - radius;
        float diameter = radius * 2;

        // The water surface is a sine wave at the progress level, moving sideways.
        float level = top + diameter * (1f - progressValue / 100f);
        // Level example: with a diameter of 200 and progress 25, the level is top + 150, a quarter
        // of the way up. At 0 and 100 the edge is flat; otherwise the amplitude is 4% of the
        // diameter, which is 8 px here.
        float amplitude = progressValue == 0 || progressValue == 100 ? 0 : diameter * 0.04f;
        wavePath.reset();
        // Starting and ending at the bottom corners of the circle's box closes the shape below the
        // wave.
        wavePath.moveTo(cx - radius, cy + radius);
        // Samples the surface every 2 px. x/diameter spans one full period across the gauge, and
        // adding waveShift moves the wave one wavelength per animation cycle.
        for (float x = 0; x <= diameter; x += 2) {
            double angle = 2 * Math.PI * (x / diameter + waveShift);
            wavePath.lineTo(cx - radius + x, level + (float) (amplitude * Math.sin(angle)));
        }
        wavePath.lineTo(cx + radius, cy + radius);
        wavePath.close();

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        // The clip trims the boxy water shape to the circle. The border is drawn after restore, so
        // it stays outside the clip.
        canvas.clipPath(clipPath);
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}
