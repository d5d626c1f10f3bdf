/*
 * Sends the picture with member id, token and image type to the face upload endpoint, then reads
 * the reply JSON. A returnValue of "0" leads to onSuccess with returnMsg, and any other value to
 * onError with returnMsg. A failed upload or an unparseable reply leads to onError with the
 * exception message.
 */
package com.cysavo.smeeth.logic;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Uploads a cropped face ("1") or cover ("2") picture. Blocking: call it on a worker thread; the
 * callback runs on that thread.
 */
public class FaceCoverUploader {

    private UploadCallback callback;

    public interface UploadCallback {
        void onError(String errMsg);

        void onSuccess(String successMsg);
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void uploadFaceCover(String path, String mid, String tok, String imageType) {
        String reply;
        try {
            reply = ApiClient.upload("/member/upload_face",
                    new String[]{"m_id", mid, "token", tok, "type", imageType},
                    new String[]{"file", path});
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(String.valueOf(e.getMessage()));
            }
            return;
        }
        try {
            JSONObject o = new JSONObject(reply);
            // Checked only after parsing, so when no callback is set a malformed reply still lands
            // in the catch below, which also reports nothing.
            if (callback == null) {
                return;
            }
            if ("0".equals(o.optString("returnValue"))) {
                callback.onSuccess(o.optString("returnMsg"));
            } else {
                callback.onError(o.optString("returnMsg"));
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(String.valueOf(e.getMessage()));
            }
        }
    }
}
