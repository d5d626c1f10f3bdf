package com.cysavo.smeeth.logic.xmltool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The profile tabs' pager, inside the profile's scrolling page: unless its height is fixed, it
 * is as tall as the page shown, and updatePage(int) re-measures it when another page is
 * selected.
 */
public class HLAboutMeDynamicViewPager extends ViewPager {

    private int currentPage;

    public HLAboutMeDynamicViewPager(Context context) {
        super(context);
    }

    public HLAboutMeDynamicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updatePage(int position) {
        currentPage = position;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getChildCount() > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            View page = pageAt(currentPage);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (page != null && child != page) continue;
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The child laid out at the slot of the given page (pages sit side by side, one pager width
     * plus the page margin apart), or null before the pages are laid out.
     */
    private View pageAt(int position) {
        int pageWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (pageWidth <= 0) return null;
        int left = getPaddingLeft() + position * (pageWidth + getPageMargin());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLeft() == left && child.getWidth() > 0) {
                return child;
            }
        }
        return null;
    }
}
