/*
 * Delivers three strings at once, in first, second, third order.
 */
package com.cysavo.smeeth.logic.listener;

public interface ThreeStringCallback {
    void onTriple(String first, String second, String third);
}
