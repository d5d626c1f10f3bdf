/*
 * Hands a single ContactInfo object to the listener and can be implemented as a lambda.
 */
package com.cysavo.smeeth.logic.listener;

import api.model.ContactInfo;

public interface ItemCallback {
    void onItem(ContactInfo item);
}
