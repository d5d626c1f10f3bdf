package com.cysavo.smeeth.logic.pager;

import android.content.Context;

/**
 * The mail tabs' line indicator as AboutMeMailFragment creates it.
 */
public class LineIndicator extends LineIndicatorBase {

    public LineIndicator(Context context) {
        super(context);
    }
}
