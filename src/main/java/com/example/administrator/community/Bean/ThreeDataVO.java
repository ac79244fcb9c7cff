/*
 * A plain holder for three strings, an open id, a profile image URL and a screen name, each read
 * and written through its own getter and setter.
 */
package com.example.administrator.community.Bean;

public class ThreeDataVO {
    private String openid;
    private String profileImageUrl;
    private String screenName;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
