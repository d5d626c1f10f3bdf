package com.cysavo.smeeth.logic;

/**
 * Uploads a picture or video (type "2" / "1") with its price into a chat room, or as a message to
 * a post's publisher (dyId). Blocking: call it on a worker thread; the callback runs on that
 * thread with the reply JSON (returnValue, returnMsg).
 */
public class ChatroomUploader {

    private ChatroomUploadCallback callback;

    public interface ChatroomUploadCallback {
        void onSuccess(String json);

        void onFailure(String json);
    }

    public void setCallback(ChatroomUploadCallback callback) {
        this.callback = callback;
    }

    public void upload(String path, String tok, String mid, String title, String type, String price,
                       String roomId, String dyId) {
        UploadReply reply = UploadReply.send("/chat/upload",
                new String[]{"m_id", mid, "token", tok, "title", title, "type", type, "price", price,
                        "room_id", roomId, "dy_id", dyId},
                new String[]{"file", path});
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
