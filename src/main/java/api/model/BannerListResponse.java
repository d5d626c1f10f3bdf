/*
 * Holds a list of banner groups, each with id, name, icon, description and a list of banner items
 * carrying id, name, image, price and note. Every field is public and also has a getter and
 * setter. No parsing or checking is done here; whatever fills the object decides the content.
 * Fields stay null until set.
 */
package api.model;

import java.io.Serializable;
import java.util.List;

public class BannerListResponse implements Serializable {

    /**
     * Null until setBanners is called or the field is assigned directly, since there is no
     * constructor that fills it.
     */
    public List<BannerGroup> banners;


    public List<BannerGroup> getBanners() {
        return banners;
    }

    public void setBanners(List<BannerGroup> banners) {
        this.banners = banners;
    }

    /**
     * Static nested class, so groups can be built without a BannerListResponse instance.
     */
    public static class BannerGroup implements Serializable {

        public String groupId;

        public String groupName;

        public String groupIcon;

        public String groupDesc;

        /**
         * setDetails stores the caller's list reference as given, so later changes to that list
         * show through getDetails.
         */
        public List<BannerItem> details;

        public String getGroupDesc() {
            return groupDesc;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupIcon() {
            return groupIcon;
        }

        public void setGroupDesc(String groupDesc) {
            this.groupDesc = groupDesc;
        }

        public List<BannerItem> getDetails() {
            return details;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupIcon(String groupIcon) {
            this.groupIcon = groupIcon;
        }

        public void setDetails(List<BannerItem> details) {
            this.details = details;
        }

        /**
         * Static nested class whose fields are all text, price included, so any numeric handling
         * is left to the caller.
         */
        public static class BannerItem implements Serializable {

            public String detailId;

            public String detailName;

            public String detailImage;

            /**
             * Held as a string; no format or range is enforced here.
             */
            public String detailPrice;

            public String detailNote;

            public String getDetailNote() {
                return detailNote;
            }

            public String getDetailPrice() {
                return detailPrice;
            }

            public String getDetailId() {
                return detailId;
            }

            public String getDetailImage() {
                return detailImage;
            }

            public String getDetailName() {
                return detailName;
            }

            public void setDetailNote(String detailNote) {
                this.detailNote = detailNote;
            }

            public void setDetailPrice(String detailPrice) {
                this.detailPrice = detailPrice;
            }

            public void setDetailId(String detailId) {
                this.detailId = detailId;
            }

            public void setDetailImage(String detailImage) {
                this.detailImage = detailImage;
            }

            public void setDetailName(String detailName) {
                this.detailName = detailName;
            }
        }
    }
}
