package com.cysavo.smeeth.logic;

/**
 * Another name for Logger, used by the older screens: i logs, e logs an error.
 */
public class AppLogger {

    public static void i(String message) {
        Logger.log(message);
    }

    public static void e(String message) {
        Logger.logError(message);
    }
}
