/*
 * Immutable contact record holding name, phone, company, address, zip code and remark, set only
 * through the constructor.
 */
package api.model;

public class ContactInfo {
    private String name;
    private String phone;
    private String company;
    private String address;
    private String zipCode;
    private String remark;

    /**
     * Eight arguments map to six fields: _unused and postalCode are dropped, and zipCode comes
     * from the seventh argument, zip, not from postalCode.
     */
    public ContactInfo(String contactName, String _unused, String contactPhone, String contactCompany, String contactAddress, String postalCode, String zip, String notes) {
        name = contactName;
        phone = contactPhone;
        company = contactCompany;
        address = contactAddress;
        zipCode = zip;
        remark = notes;
    }

    public String getRemark() {
        return remark;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCompany() {
        return company;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }
}
