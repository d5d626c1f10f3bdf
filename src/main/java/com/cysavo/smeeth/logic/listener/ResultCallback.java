/*
 * Delivers the raw and plain address strings together with an integer version.
 */
package com.cysavo.smeeth.logic.listener;

public interface ResultCallback {
    void onResult(String rawAddress, String address, int version);
}
