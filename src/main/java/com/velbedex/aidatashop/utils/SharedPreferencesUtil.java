/*
 * Keeps the signed-in parent under one key in a private preferences file, as Gson JSON. A null
 * read means nobody is signed in. Every instance opens the same file by name, so instances made by
 * different screens see the same user.
 */
package com.velbedex.aidatashop.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velbedex.aidatashop.model.ParentUser;

/**
 * 保存登录用户：ParentUser 以 Gson JSON 存在 SharedPreferences 中
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "aidatashop";
    private static final String KEY_PARENT_USER = "parent_user";
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SharedPreferencesUtil(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ParentUser getParentUser() {
        String json = prefs.getString(KEY_PARENT_USER, null);
        // A missing key yields null rather than an empty user, which LoginActivity uses to decide
        // whether to show the login form.
        return json != null ? gson.fromJson(json, ParentUser.class) : null;
    }

    public void saveParentUser(ParentUser user) {
        // apply() writes to disk in the background but updates the in-memory copy at once, so a
        // read right after a save already sees the user.
        prefs.edit().putString(KEY_PARENT_USER, gson.toJson(user)).apply();
    }

    public void clearParentUser() {
        // After the key is removed, getParentUser returns null, the same as before any login.
        prefs.edit().remove(KEY_PARENT_USER).apply();
    }
}
