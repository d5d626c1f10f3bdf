package com.cysavo.smeeth.base;

import com.cysavo.smeeth.logic.ApiConfig;

/**
 * Build-wide settings.
 */
public class AppConfig {

    /**
     * The price from which a store product shows the support-pipeline badge.
     */
    public static double supportPipelineMinAmount = 3000;

    /**
     * True for a build handed out as an APK (updates download the APK), false for the store build
     * (updates open the store page).
     */
    public static boolean isApkChannel = false;

    /**
     * The old splash screen's form of the config reply: the API base (api_address) and the chat
     * lookup address (IM_Path) go to ApiConfig, which then derives the media addresses.
     */
    public static void setServerAddresses(String apiAddress, String imPath) {
        ApiConfig.getInstance().setBaseUrl(apiAddress);
        ApiConfig.getInstance().setAlternateBaseUrl(imPath);
        ApiConfig.getInstance().buildAllUrls();
    }
}
