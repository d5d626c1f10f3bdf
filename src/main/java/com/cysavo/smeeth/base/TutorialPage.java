package com.cysavo.smeeth.base;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A page of the tutorial pager: subclasses inflate their layout and add it to themselves.
 */
public class TutorialPage extends LinearLayout {

    public TutorialPage(Context context) {
        super(context);
    }
}
