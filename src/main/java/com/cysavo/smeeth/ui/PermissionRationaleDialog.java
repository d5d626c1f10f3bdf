package com.cysavo.smeeth.ui;

import android.content.Context;

import java.util.List;

/**
 * The older screens' name for PermissionDeniedDialog: shows at once which permissions were denied
 * for good and how to allow them.
 */
public class PermissionRationaleDialog extends PermissionDeniedDialog {

    public PermissionRationaleDialog(Context context, List<String> deniedPermissions) {
        super(context, deniedPermissions);
    }
}
