package com.cysavo.smeeth.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.cysavo.smeeth.R;

/**
 * The comment box of the older post pagers, over the bottom of the screen. It opens with the
 * post's comment hint and the last draft; send hands the text on and closes the box, the media
 * button asks for the camera/gallery choice, the store button opens the coin store.
 */
public class CommentDialog extends Dialog {

    /**
     * Each pager overrides its own spelling; the spellings of one action lead into each other, so
     * the dialog reaches every one by calling the first.
     */
    public interface CommentDialogListener {
        default void onSend(String text) { onSendComment(text); }
        default void onSendComment(String text) {}
        default void onShowPopup() { onSelectMedia(); }
        default void onSelectMedia() { onPickImage(); }
        default void onPickImage() { onSelectImage(); }
        default void onSelectImage() {}
        default void onBuyDiamond() {}
        default void onCancel() { onClose(); }
        default void onClose() { onHide(); }
        default void onHide() {}
    }

    private final EditText editText;
    private CommentDialogListener listener;

    public CommentDialog(Context context, int themeResId, String hint, String draft) {
        super(context, themeResId);
        setContentView(R.layout.dialog_comment);
        editText = findViewById(R.id.et_comment_dialog);
        editText.setHint(hint);
        editText.setText(draft);
        editText.setSelection(editText.getText().length());
        findViewById(R.id.tv_comment_dialog_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                if (text.trim().isEmpty()) {
                    return;
                }
                if (listener != null) {
                    listener.onSend(text);
                }
                editText.setText("");
                dismiss();
            }
        });
        findViewById(R.id.iv_comment_dialog_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShowPopup();
                }
            }
        });
        findViewById(R.id.tv_comment_dialog_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBuyDiamond();
                }
            }
        });
    }

    public void setListener(CommentDialogListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
        super.cancel();
    }
}
