package com.cysavo.smeeth.base;

/**
 * Selection flags of the list items: _1 marks the chosen filter effect or gift, _0 the others.
 */
public class HLKeys {

    public static final boolean SCSS_FILTER_ENABLE_TO_USE_0 = false;
    public static final boolean SCSS_FILTER_ENABLE_TO_USE_1 = true;

    public static final boolean SCSS_PAYMENT_ENABLE_TO_USE_0 = false;
    public static final boolean SCSS_PAYMENT_ENABLE_TO_USE_1 = true;
}
