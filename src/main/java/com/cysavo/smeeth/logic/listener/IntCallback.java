/*
 * Delivers one integer index to the listener through a single method.
 */
package com.cysavo.smeeth.logic.listener;

public interface IntCallback {
    void onIndex(int index);
}
