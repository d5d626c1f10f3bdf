/*
 * Immutable share payload holding title, link, icon URL, summary and footer, taken from five of
 * the constructor's twelve arguments.
 */
package api.model;

public class ShareInfo {
    private String title;
    private String link;
    private String iconUrl;
    private String summary;
    private String footer;

    /**
     * desc, style, theme, extra, badge, flag and priority are ignored; summary comes from note and
     * footer from tag, not from desc.
     */
    public ShareInfo(String title, String desc, String style, String link, String icon, String theme,
                     String extra, String badge, String flag, String priority, String note, String tag) {
        this.title = title;
        this.link = link;
        this.iconUrl = icon;
        this.summary = note;
        this.footer = tag;
    }

    public String getFooter() {
        return footer;
    }

    public String getSummary() {
        return summary;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
