/*
 * Reports an integer progress value, and the interface sets no range on it.
 */
package com.cysavo.smeeth.logic.listener;

public interface ProgressCallback {
    void onProgress(int progress);
}
