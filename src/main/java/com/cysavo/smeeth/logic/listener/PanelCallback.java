/*
 * Paired open and close notifications, and implementers must supply both methods.
 */
package com.cysavo.smeeth.logic.listener;

public interface PanelCallback {
    void onOpen();

    void onClose();
}
