/*
 * Delivers one name string through a single method, so lambdas work.
 */
package com.cysavo.smeeth.logic.listener;

public interface NameCallback {
    void onName(String name);
}
