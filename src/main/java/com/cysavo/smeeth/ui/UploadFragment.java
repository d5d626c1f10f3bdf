package com.cysavo.smeeth.ui;

import android.content.Context;
import android.os.Bundle;

import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.SessionStore;

/**
 * The older chat-room camera screen's upload step: PublishFragment's price step, sending the
 * capture into the chat room m_r_id for post dy_id (ChatroomUploader). Arguments: path, title,
 * type ("1" video, "2" image), m_r_id, dy_id. The listener hears the server's answer, or that the
 * step was cancelled.
 */
public class UploadFragment extends PublishFragment {

    public interface UploadListener {
        void onUploadFinished(String message);

        void onUploadCancelled();
    }

    private UploadListener listener;

    public void setUploadListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void cancelled() {
        if (listener != null) listener.onUploadCancelled();
    }

    @Override
    protected void finished(String message) {
        if (listener != null) listener.onUploadFinished(message);
    }

    @Override
    protected void send(final Context context, final Bundle args, final String price) {
        final ChatroomUploader uploader = new ChatroomUploader();
        uploader.setCallback(new ChatroomUploader.ChatroomUploadCallback() {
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
                uploader.upload(args.getString("path"), SessionStore.getDecodedPayload(),
                        SessionStore.getMemberId(), args.getString("title"), args.getString("type"),
                        price, args.getString("m_r_id"), args.getString("dy_id"));
            }
        }).start();
    }
}
