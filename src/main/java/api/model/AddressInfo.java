/*
 * Immutable address value holding province, city, district, detail address and postcode, set once
 * by the constructor and only read through getters.
 */
package api.model;

public class AddressInfo {
    private String province;
    private String city;
    private String district;
    private String detailAddress;
    private String postcode;

    /**
     * The reg and _unused arguments are accepted but stored nowhere, so the seven arguments map to
     * five fields: the second and fifth are dropped.
     */
    public AddressInfo(String prov, String reg, String cityName, String dist, String _unused, String addr, String zip) {
        province = prov;
        city = cityName;
        district = dist;
        detailAddress = addr;
        postcode = zip;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getDistrict() {
        return district;
    }

}
