package com.cysavo.smeeth.ui.AboutmeDialog.SettingDialog;

import com.cysavo.smeeth.ui.PolicyDialogFragment;

/**
 * The older login screen's name for PolicyDialogFragment: the web page of the "url" argument under
 * the "title" argument.
 */
public class WebDialog extends PolicyDialogFragment {
}
