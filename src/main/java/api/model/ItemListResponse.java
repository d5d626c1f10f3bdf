/*
 * Holds a list of item groups, each with id, name, icon, description and a list of item details
 * carrying id, name, image, price and note. Every field is public and also has a getter and
 * setter. No parsing or checking happens here. Fields stay null until set.
 */
package api.model;

import java.io.Serializable;
import java.util.List;

public class ItemListResponse implements Serializable {

    /**
     * Null until setItems is called or the field is assigned directly, as no constructor fills it.
     */
    public List<ItemGroup> items;


    public List<ItemGroup> getItems() {
        return items;
    }

    public void setItems(List<ItemGroup> items) {
        this.items = items;
    }

    /**
     * Static nested class, so groups can be built without an ItemListResponse instance.
     */
    public static class ItemGroup implements Serializable {

        public String groupId;

        public String groupName;

        public String groupIcon;

        public String groupDesc;

        /**
         * setDetails stores the list reference as given, so later changes by the caller show
         * through getDetails.
         */
        public List<ItemDetail> details;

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

        public List<ItemDetail> getDetails() {
            return details;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupIcon(String groupIcon) {
            this.groupIcon = groupIcon;
        }

        public void setDetails(List<ItemDetail> details) {
            this.details = details;
        }

        /**
         * Static nested class whose fields are all text, price included, so any numeric handling
         * is left to the caller.
         */
        public static class ItemDetail implements Serializable {

            public String detailId;

            public String detailName;

            public String detailImage;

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
