/*
 * Device description with two constructors that fill the same six fields from the same argument
 * positions, the longer one also setting network type and screen size.
 */
package api.model;

public class DeviceInfo {
    private String deviceId;
    private String deviceModel;
    private String osVersion;
    private String appVersion;
    private String brand;
    private String imei;
    private String networkType;
    private String screenSize;

    /**
     * osName and screenDim are ignored; osVersion takes versionCode and brand takes appId, so the
     * field names do not match the argument names.
     */
    public DeviceInfo(String id, String model, String osName, String screenDim,
                      String versionCode, String appVer, String appId, String imeiNum) {
        deviceId = id;
        deviceModel = model;
        osVersion = versionCode;
        appVersion = appVer;
        brand = appId;
        imei = imeiNum;
    }

    /**
     * The only way to set networkType after the eight-argument constructor, which leaves it null.
     */
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getBrand() {
        return brand;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Null for objects built with the eight-argument constructor, since no setter exists for it.
     */
    public String getScreenSize() {
        return screenSize;
    }

    public String getImei() {
        return imei;
    }

    /**
     * Same mapping as the eight-argument constructor, plus networkType from netType and screenSize
     * from dimY; screenDim is still ignored.
     */
    public DeviceInfo(String id, String model, String osName, String screenDim,
                      String versionCode, String appVer, String appId, String imeiNum, String netType, String dimY) {
        this.deviceId = id;
        this.deviceModel = model;
        this.osVersion = versionCode;
        this.appVersion = appVer;
        this.brand = appId;
        this.imei = imeiNum;
        networkType = netType;
        this.screenSize = dimY;
    }
}
