/*
 * Serializable user profile with a verified flag and nineteen text fields, all filled by one
 * twenty-two-argument constructor. Only note, alias and tagline have setters, so the other fields
 * are fixed once built. Several arguments carry names unlike the fields they fill, so callers must
 * follow the argument order.
 */
package api.model;

import java.io.Serializable;

public class UserProfile implements Serializable {
    private boolean verified;
    private String name;
    private String avatar;
    private String gender;
    private String region;
    private String birthday;
    private String height;
    private String weight;
    private String job;
    private String education;
    private String income;
    private String marital;
    private String hometown;
    private String bio;
    private String tagline;
    private String alias;
    private String note;
    private String tags;
    private String language;
    private String interest;

    /**
     * _unused1 and _unused2 are dropped. weight comes from tag, tagline from cat, alias from num,
     * note from desc, tags from pos and interest from likes.
     */
    public UserProfile(boolean isVerified, String un, String ua, String g, String loc, String dob,
                       String ht, String tag, String _unused1, String occ, String edu, String wealth,
                       String mar, String nest, String bio, String cat, String num, String desc,
                       String pos, String lang, String _unused2, String likes) {
        verified = isVerified;
        name = un;
        avatar = ua;
        gender = g;
        region = loc;
        birthday = dob;
        height = ht;
        weight = tag;
        job = occ;
        education = edu;
        income = wealth;
        marital = mar;
        hometown = nest;
        this.bio = bio;
        tagline = cat;
        alias = num;
        note = desc;
        tags = pos;
        language = lang;
        interest = likes;
    }

    public String getBio() {
        return bio;
    }

    public String getEducation() {
        return education;
    }

    public String getMarital() {
        return marital;
    }

    public String getGender() {
        return gender;
    }

    public String getHometown() {
        return hometown;
    }

    public String getJob() {
        return job;
    }

    public String getIncome() {
        return income;
    }

    public String getInterest() {
        return interest;
    }

    public String getLanguage() {
        return language;
    }

    public String getNote() {
        return note;
    }

    public String getAlias() {
        return alias;
    }

    public String getTags() {
        return tags;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeight() {
        return height;
    }

    public String getRegion() {
        return region;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getTagline() {
        return tagline;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Note, alias and tagline are the only fields that can be replaced after construction.
     */
    public void setNote(String note) {
        this.note = note;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

}
