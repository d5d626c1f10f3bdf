package com.cysavo.smeeth.logic;

/**
 * The old splash screen's name for SessionStore: every form reads or writes a SessionStore slot.
 */
public class UserInfo {

    public static void setIdentifier(String identifier) {
        SessionStore.setIdentifier(identifier);
    }

    public static String getIdentifier() {
        return SessionStore.getIdentifier();
    }

    /**
     * The chat signature: the login replies carry none, so it stays the session token.
     */
    public static String getUserSig() {
        return SessionStore.getDecodedPayload();
    }

    public static void setIdName(String idName) {
        SessionStore.setIdName(idName);
    }

    public static void setId(String id) {
        SessionStore.setMemberId(id);
    }

    public static void setNickName(String nickName) {
        SessionStore.setNickname(nickName);
    }

    public static void setFaceUrl(String faceUrl) {
        SessionStore.setFaceUrl(faceUrl);
    }

    public static void setCoverUrl(String coverUrl) {
        SessionStore.setCoverUrl(coverUrl);
    }

    public static void setCharmCoin(String charmCoin) {
        SessionStore.setCharmCoin(charmCoin);
    }

    public static void setRhinestoneCoin(String coin) {
        SessionStore.setRhinestoneCoin(coin);
    }

    public static void setMailRead(String mailRead) {
        SessionStore.setMailRead(mailRead);
    }

    public static void setSgCheck(String sgCheck) {
        SessionStore.setSgCheck(sgCheck);
    }

    public static void setGender(String gender) {
        SessionStore.setGender(gender);
    }
}
