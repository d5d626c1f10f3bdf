/*
 * Supplies a Formatter instance, so callers can choose the formatting at runtime.
 */
package com.cysavo.smeeth.logic.listener;

public interface FormatterProvider {
    Formatter getFormatter();
}
