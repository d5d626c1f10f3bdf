package com.cysavo.smeeth.util;

/**
 * The outcome of one billing operation: a response code (0 is success, negative codes are the
 * helper's own) and a message.
 */
public class Purchase {

    private final int response;
    private final String message;

    public Purchase(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}
