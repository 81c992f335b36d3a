/*
 * Signed-in parent as returned by login and stored as JSON. schoolId is a primitive, so it reads 0
 * when the JSON lacks it.
 */
package com.velbedex.aidatashop.model;

/**
 * 登录的家长用户，登录接口返回，保存在 SharedPreferences 中
 */
public class ParentUser {
    private String parentName;
    private String phone;
    private long schoolId;

    public String getParentName() {
        return parentName;
    }

    public String getPhone() {
        return phone;
    }

    public long getSchoolId() {
        return schoolId;
    }
}
