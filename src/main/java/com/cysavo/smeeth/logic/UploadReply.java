/*
 * Runs an ApiClient upload and reduces the outcome to a reply body and an ok flag, which is true
 * only when the reply's returnValue is "0".
 */
package com.cysavo.smeeth.logic;

import org.json.JSONException;
import org.json.JSONObject;

/** The uploaders' outcome: the reply text, or an error reply built from a failed request. */
final class UploadReply {

    final String body;
    final boolean ok;

    private UploadReply(String body, boolean ok) {
        this.body = body;
        this.ok = ok;
    }

    static UploadReply send(String path, String[] fields, String[] files) {
        try {
            String body = ApiClient.upload(path, fields, files);
            // A body that is not a JSON object throws JSONException and becomes an error reply.
            return new UploadReply(body, "0".equals(new JSONObject(body).optString("returnValue")));
        } catch (ApiClient.HttpStatusException e) {
            // The HTTP status becomes returnValue, so callers read each failure in the same shape
            // as a server reply.
            return error(String.valueOf(e.status), e.getMessage());
        } catch (java.io.IOException e) {
            return error("10", e.getMessage());
        } catch (JSONException e) {
            return error("15", e.getMessage());
        }
    }

    private static UploadReply error(String code, String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("returnValue", code);
            // A null message becomes an empty string, so returnMsg is always present.
            o.put("returnMsg", msg == null ? "" : msg);
        } catch (JSONException ignored) {
            // keys and values are plain strings
        }
        return new UploadReply(o.toString(), false);
    }
}
