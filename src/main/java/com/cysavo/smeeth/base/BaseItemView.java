package com.cysavo.smeeth.base;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A page view of the older pager screens. The host calls one of the hooks when the page shows;
 * they do nothing here.
 */
public class BaseItemView extends LinearLayout {

    public BaseItemView(Context context) {
        super(context);
    }

    public void refresh() {
    }

    public void bind() {
    }

    public void loadContent() {
    }
}
