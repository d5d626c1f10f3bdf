package com.cysavo.smeeth.base;

import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.page.ShortAltFactory;

/**
 * The older screens' server addresses, as static strings. ApiConfig fills them each time it
 * derives its media addresses (after the config reply), so they follow the configured server:
 * the picture and video addresses end in "?", ready for the query the screens append.
 */
public class ApiUrls {

    /** True for the build sold through the web shop and LINE instead of in-app billing. */
    public static boolean isCnVersion = false;

    public static String IMAGE_URL;
    public static String VIDEO_URL;
    public static String IMAGE_BASE_URL;
    public static String VIDEO_BASE_URL;
    public static String DYNAMIC_IMAGE_URL;
    public static String DYNAMIC_VIDEO_URL;
    public static String POLICY_URL;

    static {
        ApiConfig.getInstance().buildAllUrls();
    }

    /** Called by ApiConfig.buildAllUrls with its picture and video addresses. */
    public static void update(String imageUrl, String videoUrl) {
        IMAGE_URL = imageUrl;
        IMAGE_BASE_URL = imageUrl;
        DYNAMIC_IMAGE_URL = imageUrl;
        VIDEO_URL = videoUrl;
        VIDEO_BASE_URL = videoUrl;
        DYNAMIC_VIDEO_URL = videoUrl;
        POLICY_URL = ApiConfig.getInstance().resolveUrl(new ShortAltFactory(), "");
    }
}
