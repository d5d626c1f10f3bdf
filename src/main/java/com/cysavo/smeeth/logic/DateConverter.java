package com.cysavo.smeeth.logic;

import java.util.Locale;

/**
 * Another name for AppUtils.reformatDate, in the default locale.
 */
public class DateConverter {

    private static class InstanceHolder {
        private static final DateConverter instance = new DateConverter();
    }

    public static DateConverter getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Unparseable input gives "00:00", as AppUtils.reformatDate does.
     */
    public String convertDateFormat(String date, String formatFrom, String formatTo) {
        return AppUtils.getInstance().reformatDate(date, formatFrom, formatTo, Locale.getDefault());
    }
}
