/*
 * Session record holding token, user id and expiry, plus a logged-in flag that starts false and
 * changes only through setLoggedIn.
 */
package api.model;

public class SessionInfo {
    private String token;
    private String userId;
    private int expireTime;
    /**
     * Starts false whatever token is given; the constructor does not set it.
     */
    private boolean loggedIn = false;

    /**
     * Takes the expiry as an int and stores it unchanged; no unit or range is checked here.
     */
    public SessionInfo(String tkn, String uid, int exp) {
        token = tkn;
        userId = uid;
        expireTime = exp;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getToken() {
        return token;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getUserId() {
        return userId;
    }
}
