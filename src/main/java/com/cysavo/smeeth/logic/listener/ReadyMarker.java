/*
 * An empty marker interface, meaningful only through instanceof checks on the types that implement
 * it.
 */
package com.cysavo.smeeth.logic.listener;

public interface ReadyMarker {
}
