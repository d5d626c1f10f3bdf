package com.cysavo.smeeth.logic.indicator;

import android.content.Context;

/**
 * The profile tabs' line indicator as AboutMeFragment creates it.
 */
public class TabLineIndicator extends LineIndicator {

    public TabLineIndicator(Context context) {
        super(context);
    }
}
