/*
 * Three media events (a URL load, play and a text message), so implementers need a full class.
 */
package com.cysavo.smeeth.logic.listener;

public interface MediaCallback {
    void onLoad(String url);

    void onPlay();

    void onMessage(String message);
}
