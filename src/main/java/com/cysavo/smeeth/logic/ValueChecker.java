/*
 * A singleton with two string checks: one compares numeric text, the other marks a value as empty
 * or not.
 */
package com.cysavo.smeeth.logic;

import android.text.TextUtils;

public class ValueChecker {

    private static class InstanceHolder {
        private static final ValueChecker instance = new ValueChecker();
    }

    public static ValueChecker getInstance(){
        return InstanceHolder.instance;
    }


    /**
     * Text that is not an integer, including null and "", counts as 0, so "5" against "" gives
     * true and "abc" against "1" gives false.
     */
    public Boolean isGreaterOrEqual(String str1, String str2) {
        int value1;
        int value2;
        try {
            value1 = Integer.parseInt(str1);
        } catch (NumberFormatException e) {
            value1 = 0;
        }
        try {
            value2 = Integer.parseInt(str2);
        } catch (NumberFormatException e) {
            value2 = 0;
        }
        return value1 >= value2;
    }

    /**
     * Returns "1" for non-empty text and "2" for null or "".
     */
    public String emptyStatus(String str1) {
        String value = "1";
        if (TextUtils.isEmpty(str1)) {
            value = "2";
        }
        return value;
    }




}
