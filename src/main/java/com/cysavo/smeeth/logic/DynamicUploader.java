package com.cysavo.smeeth.logic;

/**
 * Publishes a new post: the picture or video (type "2" / "1"), its cover, text, price and
 * audience. Blocking: call it on a worker thread; the callback runs on that thread with the reply
 * JSON (returnValue, returnMsg).
 */
public class DynamicUploader {

    private DynamicUploadCallback callback;

    public interface DynamicUploadCallback {
        void onSuccess(String json);

        void onFailure(String json);
    }

    public void setCallback(DynamicUploadCallback callback) {
        this.callback = callback;
    }

    public void upload(String path, String coverPath, String tok, String mid, String title, String type,
                       String price, String audience) {
        UploadReply reply = UploadReply.send("/dynamic/upload",
                new String[]{"m_id", mid, "token", tok, "title", title, "type", type, "price", price,
                        "audience", audience},
                new String[]{"file", path, "cover", coverPath});
        if (callback == null) {
            return;
        }
        if (reply.ok) {
            callback.onSuccess(reply.body);
        } else {
            callback.onFailure(reply.body);
        }
    }
}
