package com.cysavo.smeeth.logic;

import com.cysavo.smeeth.logic.page.PageFactory;

/**
 * The server addresses. The first call (the version/config check) goes to the address of the
 * system property {@value #CONFIG_URL_PROPERTY}, the setting that points the app at its server;
 * the reply then sets the API base (api_address), the chat lookup (IM_Path) and the media base
 * (viewfile_URL), and buildAllUrls derives the media URLs from them.
 */
public class ApiConfig {

    /** System property holding the address of the version/config server. */
    public static final String CONFIG_URL_PROPERTY = "smeeth.server";

    private static final ApiConfig instance = new ApiConfig();

    private String baseUrl;
    private String alternateBaseUrl = "";
    private String videoBaseUrl;
    private String imageUrl;
    private String videoUrl;
    private String watermarkUrl;

    public static ApiConfig getInstance() {
        return instance;
    }

    /** The configured address of the version/config server (the setting). */
    public String getConfigUrl() {
        return trimSlash(System.getProperty(CONFIG_URL_PROPERTY, ""));
    }

    /** The API base; until the config reply sets it, the configured server address. */
    public synchronized String getBaseUrl() {
        if (baseUrl == null) {
            return getConfigUrl();
        }
        return baseUrl;
    }

    public synchronized void setBaseUrl(String url) {
        baseUrl = trimSlash(url);
    }

    /** The address ChatSocketClient reads the websocket URL from. */
    public synchronized String getAlternateBaseUrl() {
        return alternateBaseUrl;
    }

    public synchronized void setAlternateBaseUrl(String url) {
        alternateBaseUrl = url;
    }

    public synchronized void setVideoBaseUrl(String url) {
        videoBaseUrl = trimSlash(url);
    }

    /** Derives the picture, video and thumbnail addresses from the bases set. */
    public synchronized void buildAllUrls() {
        String media = videoBaseUrl == null ? getBaseUrl() : videoBaseUrl;
        imageUrl = media + "/viewfile/image?";
        videoUrl = media + "/viewfile/video?";
        watermarkUrl = getBaseUrl() + "/dynamic/dynamic_watch?";
        com.cysavo.smeeth.base.ApiUrls.update(imageUrl, videoUrl);
    }

    /** The web page of the given kind, under the API base. */
    public String resolveUrl(PageFactory factory, String arg) {
        return factory.build(getBaseUrl(), arg);
    }

    /** A post's thumbnail; type "1" video, "2" picture. */
    public String buildWatermarkedImageUrl(String file, String type) {
        ensureUrls();
        return watermarkUrl + "m_id=" + SessionStore.getMemberId() + "&token=" + SessionStore.getDecodedPayload()
                + "&filename=" + file + "_X.png&type=" + type;
    }

    public String buildImageUrl(String file) {
        ensureUrls();
        return imageUrl + "m_id=" + SessionStore.getMemberId() + "&token=" + SessionStore.getDecodedPayload()
                + "&filename=" + file + ".png&type=2";
    }

    public String buildVideoUrl(String file) {
        ensureUrls();
        return videoUrl + "id=" + SessionStore.getMemberId() + "&token=" + SessionStore.getDecodedPayload()
                + "&filename=" + file + ".mp4";
    }

    private synchronized void ensureUrls() {
        if (imageUrl == null) {
            buildAllUrls();
        }
    }

    private static String trimSlash(String url) {
        if (url == null) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
