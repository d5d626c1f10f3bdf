/*
 * Status record holding code, success flag, message, timestamp and request id, with two
 * constructors that set the same five fields and a setter only for success.
 */
package api.model;

public class StatusInfo {
    public String code;
    public String msg;
    public String timestamp;
    public String requestId;
    /**
     * Boxed Boolean, so it can be null; unboxing a null result of getSuccess throws
     * NullPointerException.
     */
    public Boolean success;

    /**
     * Same as the five-argument constructor except for an extra fifth argument, _unused, which is
     * dropped, so requestId moves to sixth place.
     */
    public StatusInfo(String code, Boolean success, String msg, String timestamp, String _unused, String requestId) {
        this.code = code;
        this.success = success;
        this.msg = msg;
        this.timestamp = timestamp;
        this.requestId = requestId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getMsg() {
        return msg;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }


    public StatusInfo(String code, Boolean success, String msg, String timestamp, String requestId) {
        this.code = code;
        this.success = success;
        this.msg = msg;
        this.timestamp = timestamp;
        this.requestId = requestId;
    }
}
