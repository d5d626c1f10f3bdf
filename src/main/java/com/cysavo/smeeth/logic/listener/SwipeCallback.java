/*
 * Separate left and right notifications, so an implementer must handle both.
 */
package com.cysavo.smeeth.logic.listener;

public interface SwipeCallback {
    void onLeft();

    void onRight();
}
