package com.cysavo.smeeth.logic.indicator;

import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

/**
 * The line under the selected tab of the profile tabs (AboutMeFragment), set up by the caller
 * through the MagicIndicator line indicator's setters.
 */
public class LineIndicator extends LinePagerIndicator {

    public LineIndicator(Context context) {
        super(context);
    }
}
