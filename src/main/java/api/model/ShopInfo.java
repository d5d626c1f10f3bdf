/*
 * Serializable shop record with public text fields and a getter and setter for each. It has no
 * explicit constructor, so every field starts null. Nothing is checked or converted, so rating and
 * status stay free text.
 */
package api.model;

import java.io.Serializable;

public class ShopInfo implements Serializable {

    public String shopId;
    public String shopName;
    public String shopLogo;
    public String shopAddress;

    public String getShopOwner() {
        return shopOwner;
    }

    public void setShopOwner(String shopOwner) {
        this.shopOwner = shopOwner;
    }

    /**
     * Declared after its accessors but otherwise like the other public fields.
     */
    public String shopOwner;

    public String shopPhone;
    public String shopHours;
    /**
     * Text, not a number; no range is enforced.
     */
    public String shopRating;
    public String shopCategory;
    public String shopBanner;
    public String shopTag;
    /**
     * Free text; no allowed values are checked here.
     */
    public String shopStatus;
    public String shopNotice;

    public String getShopRating() {
        return shopRating;
    }

    public void setShopRating(String shopRating) {
        this.shopRating = shopRating;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopBanner() {
        return shopBanner;
    }

    public void setShopBanner(String shopBanner) {
        this.shopBanner = shopBanner;
    }

    public String getShopHours() {
        return shopHours;
    }

    public void setShopHours(String shopHours) {
        this.shopHours = shopHours;
    }

    public String getShopCategory() {
        return shopCategory;
    }

    public void setShopCategory(String shopCategory) {
        this.shopCategory = shopCategory;
    }

    public String getShopNotice() {
        return shopNotice;
    }

    /**
     * Stores the notice, unlike ignoreShopNotice, which drops its argument.
     */
    public void setShopNotice(String shopNotice) {
        this.shopNotice = shopNotice;
    }

    /**
     * Takes a notice and does nothing, so shopNotice keeps its earlier value.
     */
    public void ignoreShopNotice(String _shopNotice) {
    }

    public String getShopTag() {
        return shopTag;
    }

    public void setShopTag(String shopTag) {
        this.shopTag = shopTag;
    }

    public String getShopStatus() {
        return shopStatus;
    }

    public void setShopStatus(String shopStatus) {
        this.shopStatus = shopStatus;
    }

    public String getShopPhone() {
        return shopPhone;
    }

    public void setShopPhone(String shopPhone) {
        this.shopPhone = shopPhone;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }
}
