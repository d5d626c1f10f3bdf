package com.cysavo.smeeth.logic;

/** The media URL builder under its other name; ApiConfig builds the URLs. */
public class HLConnectUrlMgr {

    private static final HLConnectUrlMgr instance = new HLConnectUrlMgr();

    public static HLConnectUrlMgr getInstance() {
        return instance;
    }

    public String buildWatermarkedImageUrl(String file, String type) {
        return ApiConfig.getInstance().buildWatermarkedImageUrl(file, type);
    }
}
