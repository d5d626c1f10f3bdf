/*
 * Keeps the signed-in user's session as process-wide static strings, which other classes read and
 * write without an instance. Several setters named after server fields store into fields with
 * other names, so a value set under one name is read back under another. For example, setFaceUrl
 * fills userName, setMailRead fills tier, setSgCheck fills vipLevel, setRhinestoneCoin fills
 * coinAmount, and setOtherId fills roomName. decodePayload runs the raw token through
 * TokenDecoder, and getToken and getSessionToken both return that result. Setters for fields that
 * are not kept hand their values to methods that discard them.
 */
package com.cysavo.smeeth.logic;

public class SessionStore {

    /**
     * Public and non-final, so code can assign these directly as well as through the setters;
     * getMemberId and getUserId see both kinds of write.
     */
    public static String memberId;
    public static String decodedPayload;
    private static String userName;
    /**
     * Number-like fields start at "0" and the room fields at "", so readers get those values
     * before any login data arrives; the other fields start as null.
     */
    private static String tier = "0";
    private static String avatarUrl;
    private static String loginCode;
    private static String coinAmount = "0";
    private static String vipLevel = "0";
    private static String balance = "0";
    private static String roomName = "";
    private static String roomLabel = "";
    private static String nickname;
    private static String gender;
    private static String identifier;

    public static String getBalance() {
        return balance;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getTier() {
        return tier;
    }

    public static String getAvatarUrl() {
        return avatarUrl;
    }

    public static String getLoginCode() {
        return loginCode;
    }

    public static void setUserName(String userName) {
        SessionStore.userName = userName;
    }

    public static String getDecodedPayload() {
        return decodedPayload;
    }

    public static String getMemberId() {
        return memberId;
    }

    public static void setTier(String tier) {
        SessionStore.tier = tier;
    }

    /**
     * Takes the value and does nothing with it; setIdName passes its value here.
     */
    public static void ignoreValue(String value) {
    }

    public static void discardValue(String value) {
    }

    public static void skipValue(String value) {
    }

    public static void dropValue(String value) {
    }

    public static void setAvatarUrl(String avatarUrl) {
        SessionStore.avatarUrl = avatarUrl;
    }

    public static void setLoginCode(String loginCode) {
        SessionStore.loginCode = loginCode;
    }

    public static void setCoinAmount(String coinAmount) {
        SessionStore.coinAmount = coinAmount;
    }

    /**
     * If TokenDecoder throws on a malformed message, the exception propagates and decodedPayload
     * keeps its previous value. The decoder needs a message of at least 5 characters.
     */
    public static void decodePayload(String message){
        decodedPayload =TokenDecoder.getInstance().decodeToken(message);
    }

    public static void dismissValue(String value) {
    }

    public static void setMemberId(String memberId) {
        SessionStore.memberId = memberId;
    }

    public static void swallowValue(String value) {
    }

    public static void setVipLevel(String vipLevel) {
        SessionStore.vipLevel = vipLevel;
    }

    public static void setRoomName(String roomName) {
        SessionStore.roomName = roomName;
    }

    public static void setRoomLabel(String roomLabel) {
        SessionStore.roomLabel = roomLabel;
    }

    public static void setBalance(String balance) {
        SessionStore.balance = balance;
    }

    public static String getCoinAmount() {
        return coinAmount;
    }

    public static String getVipLevel() {
        return vipLevel;
    }

    public static String getRoomName() {
        return roomName;
    }

    public static String getRoomLabel() {
        return roomLabel;
    }

    /**
     * Returns the same value as getMemberId; there is no separate user-id field.
     */
    public static String getUserId() {
        return getMemberId();
    }

    /**
     * getToken and getSessionToken both return the decoded payload, which is null until
     * decodePayload has run.
     */
    public static String getToken() {
        return getDecodedPayload();
    }

    public static String getSessionToken() {
        return getDecodedPayload();
    }

    /**
     * Stored as coinAmount and read back through getCoinAmount.
     */
    public static void setRhinestoneCoin(String coin) {
        setCoinAmount(coin);
    }

    /**
     * The mail-read value is stored as tier, so getTier returns it.
     */
    public static void setMailRead(String mailRead) {
        setTier(mailRead);
    }

    /**
     * Stored as vipLevel and read back through getVipLevel.
     */
    public static void setSgCheck(String sgCheck) {
        setVipLevel(sgCheck);
    }

    /**
     * The own face URL lives in userName: its readers put it where the own avatar goes.
     */
    public static void setFaceUrl(String faceUrl) {
        setUserName(faceUrl);
    }

    /**
     * A deep link's "type" is kept as the room label and its "otherid" as the room name; a link
     * without a type keeps the label "" (no link).
     */
    public static void setLinkType(String linkType) {
        setRoomLabel(linkType == null ? "" : linkType);
    }

    /**
     * Reads back roomLabel, which setLinkType never leaves null but setRoomLabel can.
     */
    public static String getLinkType() {
        return getRoomLabel();
    }

    public static void setOtherId(String otherId) {
        setRoomName(otherId);
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String nickname) {
        SessionStore.nickname = nickname;
    }

    public static String getGender() {
        return gender;
    }

    public static void setGender(String gender) {
        SessionStore.gender = gender;
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static void setIdentifier(String identifier) {
        SessionStore.identifier = identifier;
    }

    /**
     * The login reply's fields that nothing reads go to the unused sinks.
     */
    public static void setIdName(String idName) {
        ignoreValue(idName);
    }

    public static void setCoverUrl(String coverUrl) {
        discardValue(coverUrl);
    }

    public static void setCharmCoin(String charmCoin) {
        skipValue(charmCoin);
    }

    public static void setChatMessageCheck(String chatMessageCheck) {
        dropValue(chatMessageCheck);
    }

    public static void setBirthday(String birthday) {
        dismissValue(birthday);
    }
}
