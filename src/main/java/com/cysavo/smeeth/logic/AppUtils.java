/*
 * Helper methods reached through a lazily created singleton, sharing no state with each other.
 * They detect a proxy from JVM system properties, reformat numbers and dates with fallback
 * strings, do tiered price and percentage arithmetic, colour a word inside text, and copy text to
 * the system clipboard. Only copyToClipboard depends on the running HLApplication.
 */
package com.cysavo.smeeth.logic;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.cysavo.smeeth.base.HLApplication;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    private static class InstanceHolder {
        private static final AppUtils instance = new AppUtils();
    }

    public static AppUtils getInstance(){
        return InstanceHolder.instance;
    }

    private AppUtils(){
        List<String> keys = new ArrayList<>();
        List<String> voices = new ArrayList<>();
    }


    /**
     * True when either http.proxyHost or http.proxyPort holds a non-empty value; when both are
     * empty or unset the result is false.
     */
    public boolean isProxyEnabled() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        return !TextUtils.isEmpty(host) || !TextUtils.isEmpty(port);
    }

    /**
     * The pattern groups by thousands and keeps at most two decimals, so "1234567.891" gives
     * "1,234,567.89". Null or non-numeric input is caught and gives "0".
     */
    public String formatNumber(String number) {
        try {
            DecimalFormat myFormatter = new DecimalFormat("###,###,###,###.##");
            String format = myFormatter.format(Double.parseDouble(number));
            return format;
        } catch (Exception e) {
            return "0";
        }
    }


    /**
     * Parses formatDate with the formatFrom pattern and prints the result with formatTo, both in
     * the given locale. Text that does not match formatFrom gives "00:00".
     */
    public String reformatDate(String formatDate, String formatFrom, String formatTo, Locale locale) {
        SimpleDateFormat dateFormat1 = new SimpleDateFormat(formatFrom, locale);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat(formatTo, locale);
        String date;
        try {
            date = dateFormat2.format(dateFormat1.parse(formatDate));
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "00:00";
    }

    /**
     * The first secondInterval units cost basePrice each, the next firstInterval units cost
     * midPrice, and any beyond that cost firstPrice. For example, quantity 10 with firstInterval
     * 5, secondInterval 3 and prices 30/20/10 gives 3*10 + 5*20 + 2*30 = 190.
     */
    public int tieredPrice(int quantity, int firstInterval, int secondInterval, int firstPrice, int midPrice,
                           int basePrice) {
        int cumulativeInterval = firstInterval + secondInterval;
        int secondTierCost = secondInterval * basePrice;
        if (quantity <= secondInterval) {
            return quantity * basePrice;
        } else if (quantity <= cumulativeInterval) {
            return secondTierCost + (quantity - secondInterval) * midPrice;
        } else {
            return secondTierCost + firstInterval * midPrice + (quantity - cumulativeInterval) * firstPrice;
        }
    }

    public int percentOf(int portion, int total) {
        // The cast truncates toward zero, so 1 of 3 gives 33. A total of 0 gives Infinity or NaN
        // before the cast, which becomes Integer.MAX_VALUE for a positive portion and 0 for a zero
        // portion.
        return (int) ((double) portion / (double) total * 100.0);
    }

    public int sumThree(int first, int second, int third) {
        return first + second + third;
    }

    public SpannableStringBuilder highlightText(String text, String targetWord, int color) {
        try {
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            // Only the first occurrence is coloured; in "hello world" the target "world" covers
            // positions 6 to 11.
            int start = text.indexOf(targetWord);
            int end = start + targetWord.length();
            if (-1 != start) {
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        } catch (Exception e) {
            return SpannableStringBuilder.valueOf(text);
        }
    }


    public void copyToClipboard(String message) {
        ClipboardManager clipboard = (ClipboardManager) HLApplication.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever was on the clipboard with this plain text.
        ClipData clip = ClipData.newPlainText("smeeth_text_label", message);
        clipboard.setPrimaryClip(clip);
    }



}
