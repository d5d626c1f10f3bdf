package com.cysavo.smeeth.base;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A page view of a ViewPager: subclasses inflate their layout and add it to themselves.
 */
public class BaseView extends LinearLayout {

    public BaseView(Context context) {
        super(context);
    }
}
