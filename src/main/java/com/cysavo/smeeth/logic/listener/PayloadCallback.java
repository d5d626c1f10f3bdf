/*
 * Delivers one AddressInfo object to the listener through a single method.
 */
package com.cysavo.smeeth.logic.listener;

import api.model.AddressInfo;

public interface PayloadCallback {
    void onPayload(AddressInfo payload);
}
