package com.cysavo.smeeth.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.SessionStore;

/**
 * The older chat-room camera screen's upload step: asks the price, then sends the capture into
 * the chat room m_r_id for post dy_id (ChatroomUploader). Arguments: path, title, type ("1" video,
 * "2" image), m_r_id, dy_id. The listener hears the server's answer, or that the step was
 * cancelled.
 */
public class UploadFragment extends DialogFragment {

    public interface UploadListener {
        void onUploadFinished(String message);

        void onUploadCancelled();
    }

    private UploadListener listener;

    public void setUploadListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Context appContext = getActivity().getApplicationContext();
        final EditText priceEdit = new EditText(getActivity());
        priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        priceEdit.setHint(R.string.area14b_price_hint);
        priceEdit.setText("0");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.area14b_publish)
                .setView(priceEdit)
                .setPositiveButton(R.string.area14b_publish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String price = priceEdit.getText().toString().trim();
                        upload(appContext, args, price.isEmpty() ? "0" : price);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onUploadCancelled();
                    }
                })
                .create();
    }

    private void upload(final Context context, final Bundle args, final String price) {
        final Handler main = new Handler(Looper.getMainLooper());
        final ChatroomUploader uploader = new ChatroomUploader();
        uploader.setCallback(new ChatroomUploader.ChatroomUploadCallback() {
            @Override
            public void onSuccess(String json) {
                answer(json);
            }

            @Override
            public void onFailure(String json) {
                answer(json);
            }

            private void answer(String json) {
                final String message = PublishFragment.replyMessage(context, json);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onUploadFinished(message);
                    }
                });
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploader.upload(args.getString("path"), SessionStore.getDecodedPayload(),
                        SessionStore.getMemberId(), args.getString("title"), args.getString("type"),
                        price, args.getString("m_r_id"), args.getString("dy_id"));
            }
        }).start();
    }
}
