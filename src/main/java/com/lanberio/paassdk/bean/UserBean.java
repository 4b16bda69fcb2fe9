/*
 * Serializable record of one room participant: role, per-room uid, username, login id and whether
 * it is the local user. DbyEngineCppCallJava.clientOnLine builds one from its arguments and passes
 * it to CppCallJavaCallback.clientOnLine. Every field can be changed through its setter.
 */
package com.lanberio.paassdk.bean;

import java.io.Serializable;

public class UserBean implements Serializable {
    /**
     * Role codes are plain ints, passed through unchanged from clientOnLine.
     */
    private int role;
    private String uid;//在该房间的变化ID
    private String username;
    //登录的ID
    private String apiUid;
    private boolean isMySelf;

    public boolean isMySelf() {
        return isMySelf;
    }

    public void setMySelf(boolean mySelf) {
        isMySelf = mySelf;
    }

    public String getApiUid() {
        return apiUid;
    }

    public void setApiUid(String apiUid) {
        this.apiUid = apiUid;
    }

    public UserBean(int role, String uid, String username, String apiUid, boolean isMySelf) {
        this.role = role;
        this.uid = uid;
        this.username = username;
        this.apiUid = apiUid;
        this.isMySelf = isMySelf;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Prints all five fields; string fields are wrapped in quotes, so a null uid shows as
        // 'null'.
        return "UserBean{" +
                "role=" + role +
                ", uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                ", apiUid='" + apiUid + '\'' +
                ", isMySelf=" + isMySelf +
                '}';
    }
}
