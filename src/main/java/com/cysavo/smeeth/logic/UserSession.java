/*
 * Forwards static getters and setters to SessionStore under older names, and several of these
 * names share one slot.
 */
package com.cysavo.smeeth.logic;

/**
 * The older screens' name for SessionStore: every form reads or writes a SessionStore slot.
 */
public class UserSession {

    public static String getMemberId() {
        return SessionStore.getMemberId();
    }

    /**
     * Reads the same member id slot as getMemberId, as getId and getLoginId also do.
     */
    public static String getUserId() {
        return SessionStore.getMemberId();
    }

    public static String getId() {
        return SessionStore.getMemberId();
    }

    public static String getLoginId() {
        return SessionStore.getMemberId();
    }

    public static void setId(String id) {
        SessionStore.setMemberId(id);
    }

    /**
     * Returns the payload SessionStore holds after decodePayload, which setToken calls.
     */
    public static String getToken() {
        return SessionStore.getDecodedPayload();
    }

    public static String getLoginToken() {
        return SessionStore.getDecodedPayload();
    }

    /**
     * A reply's token is stored the way the login stores it: decoded by SessionStore.
     */
    public static void setToken(String token) {
        SessionStore.decodePayload(token);
    }

    /**
     * The coin, rhinestone and diamond getters and setters all use one slot, so setDiamondCount
     * changes what getCoin returns.
     */
    public static String getCoin() {
        return SessionStore.getCoinAmount();
    }

    public static void setCoin(String coin) {
        SessionStore.setCoinAmount(coin);
    }

    public static String getRhinestoneCoin() {
        return SessionStore.getCoinAmount();
    }

    public static void setRhinestoneCoin(String coin) {
        SessionStore.setCoinAmount(coin);
    }

    public static String getDiamondCount() {
        return SessionStore.getCoinAmount();
    }

    public static void setDiamondCount(String count) {
        SessionStore.setCoinAmount(count);
    }

    public static String getFaceUrl() {
        return SessionStore.getUserName();
    }

    public static void setFaceUrl(String faceUrl) {
        SessionStore.setFaceUrl(faceUrl);
    }

    public static String getNickname() {
        return SessionStore.getNickname();
    }

    public static void setNickname(String nickname) {
        SessionStore.setNickname(nickname);
    }

    public static String getIdentifier() {
        return SessionStore.getIdentifier();
    }

    public static void setIdentifier(String identifier) {
        SessionStore.setIdentifier(identifier);
    }

    /**
     * "1" for a VIP member (the login reply's SG_check).
     */
    public static String getUserType() {
        return SessionStore.getVipLevel();
    }

    public static void setIdName(String idName) {
        SessionStore.setIdName(idName);
    }

    public static void setCoverUrl(String coverUrl) {
        SessionStore.setCoverUrl(coverUrl);
    }

    public static void setCharmCoin(String charmCoin) {
        SessionStore.setCharmCoin(charmCoin);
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
