/*
 * Shows a price prompt and, on publish, uploads the capture described by the arguments as a new
 * post from a worker thread. The uploader's answer becomes a message through replyMessage and is
 * posted to the main thread, where finished hands it to the listener. cancelled, finished and send
 * are hooks that UploadFragment overrides, while the dialog, price handling and reply parsing stay
 * shared.
 */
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
import com.cysavo.smeeth.logic.DynamicUploader;
import com.cysavo.smeeth.logic.SessionStore;

import org.json.JSONObject;

/**
 * The older camera screen's publish step: asks the price, then uploads the capture as a new post
 * (DynamicUploader, shown to "ALL"). Arguments: thumbnail, path, title, type ("1" video, "2" image).
 * The listener hears the server's answer, or that the step was cancelled.
 */
public class PublishFragment extends DialogFragment {

    public interface PublishListener {
        void onCancelled();

        void onPublished(String response);
    }

    private PublishListener listener;

    public void setPublishListener(PublishListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Captured now because the upload outlives the dialog; replyMessage later reads its
        // strings from this context.
        final Context appContext = getActivity().getApplicationContext();
        final EditText priceEdit = new EditText(getActivity());
        priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        priceEdit.setHint(R.string.area14b_price_hint);
        // Prefilled with "0" and limited to digits; a price cleared to blank is still sent as "0",
        // e.g. "  " trims to "" and becomes "0".
        priceEdit.setText("0");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.area14b_publish)
                .setView(priceEdit)
                .setPositiveButton(R.string.area14b_publish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String price = priceEdit.getText().toString().trim();
                        send(appContext, args, price.isEmpty() ? "0" : price);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button dismisses rather than cancels, so onCancel does not
                        // also run and the listener hears one cancellation.
                        cancelled();
                    }
                })
                .create();
    }

    /** Back or a touch outside cancels the step too. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled();
    }

    /**
     * Overridable hook; UploadFragment routes it to its own listener, so a PublishListener set on
     * an UploadFragment is not called.
     */
    protected void cancelled() {
        if (listener != null) listener.onCancelled();
    }

    protected void finished(String message) {
        if (listener != null) listener.onPublished(message);
    }

    /** Hands the server's answer to the listener on the main thread. */
    protected void answer(Context context, String json) {
        final String message = replyMessage(context, json);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finished(message);
            }
        });
    }

    protected void send(final Context context, final Bundle args, final String price) {
        final DynamicUploader uploader = new DynamicUploader();
        uploader.setCallback(new DynamicUploader.DynamicUploadCallback() {
            @Override
            public void onSuccess(String json) {
                answer(context, json);
            }

            @Override
            public void onFailure(String json) {
                answer(context, json);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; arguments missing from the bundle pass as null, and
                // "ALL" is the audience.
                uploader.upload(args.getString("path"), args.getString("thumbnail"),
                        SessionStore.getDecodedPayload(), SessionStore.getMemberId(),
                        args.getString("title"), args.getString("type"), price, "ALL");
            }
        }).start();
    }

    /** "returnValue" "0" is success; otherwise the server's returnMsg, or the failure text. */
    static String replyMessage(Context context, String json) {
        // Examples: null json parses as "" and fails, giving uploadFail; {"returnValue":"0"} gives
        // uploadSuccess; {"returnValue":"3","returnMsg":"x"} gives "x"; a missing returnValue
        // reads as "" and is not success. HLChatRoomUploadImageActivity reuses this.
        JSONObject reply;
        try {
            reply = new JSONObject(json == null ? "" : json);
        } catch (Exception e) {
            return context.getString(R.string.uploadFail);
        }
        if ("0".equals(reply.optString("returnValue"))) {
            return context.getString(R.string.uploadSuccess);
        }
        String msg = reply.optString("returnMsg");
        return msg.isEmpty() ? context.getString(R.string.uploadFail) : msg;
    }
}
