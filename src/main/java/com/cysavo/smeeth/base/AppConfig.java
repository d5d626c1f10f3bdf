package com.cysavo.smeeth.base;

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
}
