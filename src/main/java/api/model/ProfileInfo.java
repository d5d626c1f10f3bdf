/*
 * User profile record with two constructors that fill disjoint parts of it: one sets only uid and
 * level, the other sets every text field except uid plus level. Fields the chosen constructor
 * skips stay null, and phone is the only field that can change after construction.
 */
package api.model;

public class ProfileInfo {
    private String nickname;
    private String avatarUrl;
    private String city;
    private String province;
    private String signature;
    private String occupation;
    private String hobby;
    private String school;
    private String phone;
    private String email;
    private String website;
    private String company;
    private String birthplace;
    private int level;
    private String uid;

    /**
     * Leaves every text field null, phone included until setPhone is called.
     */
    public ProfileInfo(String _uid, int _level) {
        level = _level;
        uid = _uid;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getHobby() {
        return hobby;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getSchool() {
        return school;
    }

    public String getSignature() {
        return signature;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getCompany() {
        return company;
    }

    public String getBirthplace() {
        return birthplace;
    }

    public String getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The only setter, so phone is the one profile field that can change after construction.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Sixteen arguments map to fourteen fields: _unused and _unused2 are dropped and uid stays
     * null. The arguments bio and role land in signature and occupation.
     */
    public ProfileInfo(String nick, String avatar, String city, String province,
                       String bio, String role, String hobby, String school, String _unused,
                       String phone, String email, String website, String company, String _unused2,
                       String birthplace, int level) {
        this.nickname = nick;
        this.avatarUrl = avatar;
        this.city = city;
        this.province = province;
        this.signature = bio;
        this.occupation = role;
        this.hobby = hobby;
        this.school = school;
        this.phone = phone;
        this.email = email;
        this.website = website;
        this.company = company;
        this.birthplace = birthplace;
        this.level = level;
    }
}
