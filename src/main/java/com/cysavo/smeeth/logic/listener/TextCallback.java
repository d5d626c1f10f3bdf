/*
 * Delivers either one text or a pair, and the pair method takes the secondary string first.
 */
package com.cysavo.smeeth.logic.listener;

public interface TextCallback {
    void onText(String text);

    void onTextPair(String secondary, String primary);
}
