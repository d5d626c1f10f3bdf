package com.cysavo.smeeth.ui;

import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.lang.reflect.Field;

/**
 * The error screen is one shared instance whose static "showing" flag clears only when it leaves
 * its screen; a test that left one open would block the next test's error screen.
 */
public final class ErrorDialogState {
    private ErrorDialogState() {
    }

    public static void reset() throws ReflectiveOperationException {
        Field showing = ApiErrorDialogFragment.class.getDeclaredField("showing");
        showing.setAccessible(true);
        showing.setBoolean(null, false);
    }
}
