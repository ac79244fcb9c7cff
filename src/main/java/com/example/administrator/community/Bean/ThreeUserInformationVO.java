/*
 * Holds a user name, nickname and face; only the user name has a getter, and all three have
 * setters.
 */
package com.example.administrator.community.Bean;

public class ThreeUserInformationVO {
    private String userName;
    private String nickName;
    private String face;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setFace(String face) {
        this.face = face;
    }
}
