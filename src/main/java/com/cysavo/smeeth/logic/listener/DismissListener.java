/*
 * A no-argument dismiss notification with a single method, so lambdas fit.
 */
package com.cysavo.smeeth.logic.listener;

public interface DismissListener {
    void onDismiss();
}
