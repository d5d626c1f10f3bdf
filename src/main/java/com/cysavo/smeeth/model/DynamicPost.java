/*
 * Holds one own post's fields as strings. Each field starts non-null, so readers get an empty
 * value instead of null for anything never set. Both the outer class and DynamicItem are
 * Serializable, which lets a list of items travel as an intent extra. The outer class carries no
 * fields of its own and serves only as the holder of DynamicItem.
 */
package com.cysavo.smeeth.model;

import java.io.Serializable;

/**
 * The own-posts list the older own-posts pager (ui.AboutmeDialog.HLMyselfDynamicActivity) gets as
 * its Serializable extra "arrayList" of DynamicPost.DynamicItem.
 */
public class DynamicPost implements Serializable {

    /** One own post. */
    public static class DynamicItem implements Serializable {
        /**
         * Every field starts non-null, but the setters store whatever they receive, null included.
         */
        private String memberId = "";
        private String dynamicId = "";
        private String text = "";
        private String fileName = "";
        private String fileType = "";
        private String unlockStatus = "";
        private String price = "";
        private String commentInfo = "";
        /**
         * The two like fields default to "0" rather than empty, so an unset status or count reads
         * as zero.
         */
        private String likeStatus = "0";
        private String likeCount = "0";
        private String createTime = "";
        private String remainingHours = "";
        private String nickname = "";

        public String getMemberId() { return memberId; }
        public void setMemberId(String memberId) { this.memberId = memberId; }
        public String getDynamicId() { return dynamicId; }
        public void setDynamicId(String dynamicId) { this.dynamicId = dynamicId; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public String getFileName() { return fileName; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        /** "1" video, "2" image. */
        public String getFileType() { return fileType; }
        public void setFileType(String fileType) { this.fileType = fileType; }
        public String getUnlockStatus() { return unlockStatus; }
        public void setUnlockStatus(String unlockStatus) { this.unlockStatus = unlockStatus; }
        public String getPrice() { return price; }
        public void setPrice(String price) { this.price = price; }
        /** Hint of the comment dialog. */
        public String getCommentInfo() { return commentInfo; }
        public void setCommentInfo(String commentInfo) { this.commentInfo = commentInfo; }
        public String getLikeStatus() { return likeStatus; }
        public void setLikeStatus(String likeStatus) { this.likeStatus = likeStatus; }
        public String getLikeCount() { return likeCount; }
        public void setLikeCount(String likeCount) { this.likeCount = likeCount; }
        /** "yyyy-MM-dd HH:mm:ss". */
        public String getCreateTime() { return createTime; }
        public void setCreateTime(String createTime) { this.createTime = createTime; }
        public String getRemainingHours() { return remainingHours; }
        public void setRemainingHours(String remainingHours) { this.remainingHours = remainingHours; }
        public String getNickname() { return nickname; }
        public void setNickname(String nickname) { this.nickname = nickname; }
    }
}
