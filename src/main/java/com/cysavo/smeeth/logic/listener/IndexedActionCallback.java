/*
 * Two methods, one plain and one taking a position, so a lambda cannot implement it.
 */
package com.cysavo.smeeth.logic.listener;

public interface IndexedActionCallback {
    void onAction();

    void onActionAt(int position);
}
