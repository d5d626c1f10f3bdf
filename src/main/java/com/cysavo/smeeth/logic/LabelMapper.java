package com.cysavo.smeeth.logic;

import android.Manifest;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;

/**
 * Names a runtime permission for the user. Reading and writing storage share one label.
 */
public class LabelMapper {

    /**
     * A permission without a label comes back as its own name.
     */
    public String getLabel(String permission) {
        int label;
        switch (permission) {
            case Manifest.permission.CAMERA:
                label = R.string.permissionLabelCamera;
                break;
            case Manifest.permission.RECORD_AUDIO:
                label = R.string.permissionLabelMicrophone;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                label = R.string.permissionLabelStorage;
                break;
            case Manifest.permission.READ_PHONE_STATE:
                label = R.string.permissionLabelPhone;
                break;
            default:
                return permission;
        }
        return HLApplication.getInstance().getString(label);
    }
}
