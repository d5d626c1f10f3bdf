package com.cysavo.smeeth.logic.pager;

import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

/**
 * The line under the selected tab of the mail tabs (AboutMeMailFragment), set up by the caller
 * through the MagicIndicator line indicator's setters.
 */
public class LineIndicatorBase extends LinePagerIndicator {

    public LineIndicatorBase(Context context) {
        super(context);
    }
}
