package com.cysavo.smeeth.logic.xmltool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's page host: pages change only from code (the tab bar), never by swiping,
 * and setCurrentItem(int) switches without the sliding animation.
 */
public class HLNoScrollViewPager extends ViewPager {

    public HLNoScrollViewPager(Context context) {
        super(context);
    }

    public HLNoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }
}
