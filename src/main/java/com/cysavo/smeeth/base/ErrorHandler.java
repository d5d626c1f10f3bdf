package com.cysavo.smeeth.base;

/**
 * Another name for ErrorToast, used by the old splash screen.
 */
public class ErrorHandler {

    private final ErrorToast toast;

    public ErrorHandler(String errorCode) {
        toast = new ErrorToast(errorCode);
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void handle(int duration) {
        toast.show(duration);
    }
}
