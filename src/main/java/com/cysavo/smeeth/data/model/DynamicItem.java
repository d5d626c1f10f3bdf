package com.cysavo.smeeth.data.model;

import java.io.Serializable;

/**
 * One post as the older post pagers (HLDynamicViewPagerActivity_Hot / _Follow) show it. The
 * follow pager reads it under id/memId/title/createTime, the hot pager under dyId/userId/dyText/
 * datetime; each pair names the same slot.
 */
public class DynamicItem implements Serializable {
    private String dyId = "";
    private String userId = "";
    private String dyText = "";
    private String fileName = "";
    private String fileType = "";
    private String unlockPrice = "";
    private String unlockStatus = "";
    private String reply = "";
    private String likeStatus = "0";
    private String likeCount = "0";
    private String followStatus = "0";
    private String headUrl = "";
    private String nickname = "";
    private String datetime = "";
    private String remainHours = "";
    private String placeholder = "";

    public String getDyId() { return dyId; }
    public String getId() { return dyId; }
    public void setDyId(String dyId) { this.dyId = dyId; }
    public String getUserId() { return userId; }
    public String getMemId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getDyText() { return dyText; }
    public String getTitle() { return dyText; }
    public void setDyText(String dyText) { this.dyText = dyText; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileType() { return fileType; }
    public String getType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getUnlockPrice() { return unlockPrice; }
    public void setUnlockPrice(String unlockPrice) { this.unlockPrice = unlockPrice; }
    public String getUnlockStatus() { return unlockStatus; }
    public void setUnlockStatus(String unlockStatus) { this.unlockStatus = unlockStatus; }
    public String getReply() { return reply; }
    public void setReply(String reply) { this.reply = reply; }
    public String getLikeStatus() { return likeStatus; }
    public void setLikeStatus(String likeStatus) { this.likeStatus = likeStatus; }
    public String getLikeCount() { return likeCount; }
    public void setLikeCount(String likeCount) { this.likeCount = likeCount; }
    public String getFollowStatus() { return followStatus; }
    public void setFollowStatus(String followStatus) { this.followStatus = followStatus; }
    public String getHeadUrl() { return headUrl; }
    public void setHeadUrl(String headUrl) { this.headUrl = headUrl; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getDatetime() { return datetime; }
    public String getCreateTime() { return datetime; }
    public void setDatetime(String datetime) { this.datetime = datetime; }
    public String getRemainHours() { return remainHours; }
    public void setRemainHours(String remainHours) { this.remainHours = remainHours; }
    /** Hint of the comment dialog (the comment price text). */
    public String getPlaceholder() { return placeholder; }
    public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }
}
