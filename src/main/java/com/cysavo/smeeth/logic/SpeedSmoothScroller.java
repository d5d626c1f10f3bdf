package com.cysavo.smeeth.logic;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * The smooth scroller of the post lists' "scroll to" moves: it runs faster than the default
 * (10 ms per inch instead of 25), so a jump over a long list stays short.
 */
public class SpeedSmoothScroller extends LinearSmoothScroller {

    private static final float MILLISECONDS_PER_INCH = 10f;

    public SpeedSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
    }
}
