/*
 * Maps one raw string to a formatted string through a single method that suits a lambda.
 */
package com.cysavo.smeeth.logic.listener;

public interface Formatter {
    String format(String raw);
}
