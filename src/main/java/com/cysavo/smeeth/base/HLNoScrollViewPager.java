package com.cysavo.smeeth.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older login screen's name for logic.xmltool.HLNoScrollViewPager.
 */
public class HLNoScrollViewPager extends com.cysavo.smeeth.logic.xmltool.HLNoScrollViewPager {

    public HLNoScrollViewPager(Context context) {
        super(context);
    }

    public HLNoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
