/*
 * Converts between the app's currency keys such as "TWD_info" and three-letter codes such as
 * "TWD", and Base64-encodes text. One shared instance is reached through getInstance.
 */
package com.cysavo.smeeth.logic;

import android.util.Base64;

public class CurrencyHelper {

    /**
     * The holder class loads only on the first call, so the single instance is created lazily,
     * once, during class initialisation.
     */
    public static CurrencyHelper getInstance(){
        return CurrencyHelper.InstanceHolder.INSTANCE;
    }

    // 貨幣種類轉換貨幣代碼
    public String toCurrencyCode(String currencyType) {

        // Only three keys are mapped and any other key yields an empty string. A null argument
        // throws NullPointerException from the string switch.
        switch (currencyType) {

            case "TWD_info":
                return "TWD";

            case "USD_info":
                return "USD";
            case "CNY_info":
                return "CNY";
            default:
                return "";
        }
    }

    public String encodeBase64(String plainText) {
        // Encodes with the platform default charset; NO_WRAP keeps line breaks out of the URL.
        return new String(Base64.encode(plainText.getBytes(),Base64.NO_WRAP));
    }

    // 貨幣代碼轉換貨幣種類
    public String toCurrencyInfoKey(String currencyCode) {

        // Inverse of toCurrencyCode, e.g. "CNY" gives "CNY_info"; unknown codes also give an empty
        // string.
        switch (currencyCode) {
            case "CNY":
                return "CNY_info";

            case "TWD":
                return "TWD_info";
            case "USD":
                return "USD_info";

            default:
                return "";
        }
    }

    private CurrencyHelper(){}

    private static class InstanceHolder{
        private static final CurrencyHelper INSTANCE = new CurrencyHelper();

    }

}
