package com.cysavo.smeeth.logic;

/**
 * Another name for Logger, used by the older screens.
 */
public class LogUtil {

    public static void log(String message) {
        Logger.log(message);
    }
}
