package com.cysavo.smeeth.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.cysavo.smeeth.R;

/**
 * A text box over the bottom of the screen, opened with the text to edit. Send hands the typed
 * text to the listener and closes the dialog.
 */
public class InputDialog extends Dialog {

    public interface InputDialogListener {
        void onTextSubmitted(String text);
    }

    private final EditText input;
    private InputDialogListener listener;

    public InputDialog(Context context, int themeResId, String text) {
        super(context, themeResId);
        setContentView(R.layout.dialog_input);
        input = findViewById(R.id.et_input_dialog);
        input.setText(text);
        input.setSelection(input.getText().length());
        findViewById(R.id.tv_input_dialog_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTextSubmitted(input.getText().toString());
                }
                dismiss();
            }
        });
    }

    public void setInputDialogListener(InputDialogListener listener) {
        this.listener = listener;
    }
}
