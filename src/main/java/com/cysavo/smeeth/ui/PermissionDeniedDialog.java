/*
 * Builds and shows, from its constructor, a non-cancelable alert that names the denied permissions
 * by their LabelMapper labels, one per line; its confirm button opens the system settings page for
 * this app.
 */
package com.cysavo.smeeth.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.cysavo.smeeth.logic.LabelMapper;

import java.util.HashSet;
import java.util.List;

public class PermissionDeniedDialog {

    private Context context;
    private LabelMapper labelMapper;

    /**
     * Being a set, it lists once any labels that several permissions map to, and HashSet order
     * need not follow the input order.
     */
    private HashSet<String> deniedPermissions = new HashSet<>();

    public PermissionDeniedDialog(Context context, List<String> deniedPermissions) {
        this.context = context;
        labelMapper = new LabelMapper();
        StringBuilder permissionMessage = new StringBuilder();

        for (String permission : deniedPermissions) {
            this.deniedPermissions.add(labelMapper.getLabel(permission));
        }

        for (String label : this.deniedPermissions) {
            permissionMessage.append(label).append("\n");
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        dialog.setTitle("權限不足");
        // Back presses and outside touches do not close it; only the confirm button does.
        dialog.setCancelable(false);
        dialog.setMessage("請先開啟相關權限再使用此功能"
                + "\n"
                + permissionMessage);
        dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package scheme with this app's package name targets its own details page.
                Uri uri = Uri.fromParts("package", PermissionDeniedDialog.this.context.getPackageName(), null);
                intent.setData(uri);
                PermissionDeniedDialog.this.context.startActivity(intent);
            }
        });
        dialog.show();
    }
}
