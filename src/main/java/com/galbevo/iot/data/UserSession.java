/*
 * Holds the signed-in user for the process in an eagerly created singleton and stores it as
 * AES-encrypted JSON under "usr" in the SharedPreferences given to init. It also hands the user's
 * uid and token to HttpApiInstance as credentials. init must run before onUserSignin or
 * cleanSession, since both write through sp.
 */
package com.galbevo.iot.data;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.User;
import com.galbevo.iot.utils.SecurityHelper;

public class UserSession {

    private static UserSession instance = new UserSession();

    private User user = null;
    private SharedPreferences sp;

    private UserSession() {
    }

    public void onUserSignin(User user) {
        // user must be non-null, since its uid and token are read right away; the whole user is
        // serialized to JSON and then encrypted.
        this.user = user;
        HttpApiInstance.api.setCredentials(String.valueOf(user.uid), user.token);
        sp.edit().putString("usr", SecurityHelper.encryptAES(JSON.toJSONString(user))).apply();
    }

    public boolean isSignin() {
        return user != null;
    }

    public String getUserName() {
        // Returns "" when signed out; a user without a name shows the phone number instead.
        return user == null ? "" : (TextUtils.isEmpty(user.name) ? user.tel : user.name);
    }

    public String getUserTel() {
        return user == null ? "" : user.tel;
    }

    public byte[] getToken() {
        return "123456789012".getBytes();
    }

    public User getUser() {
        return user;
    }

    public int getUid() {
        // -1 stands for no signed-in user.
        return user == null ? -1 : user.uid;
    }

    public void cleanSession() {
        user = null;
        // Both the legacy "user" key and "usr" are overwritten with empty strings rather than
        // removed.
        sp.edit().putString("user", "").apply();
        sp.edit().putString("usr", "").apply();
        HttpApiInstance.api.setCredentials(null, null);
    }

    public static UserSession getInstance() {
        return instance;
    }

    public static void init(SharedPreferences pref) {
        instance.sp = pref;
        String str = pref.getString("user", null);

        if (str != null) {
            try {
                // A parse failure is swallowed and leaves user null, so the encrypted entry is
                // tried next.
                instance.user = JSON.parseObject(str, User.class);
            }catch (Exception e) {

            }
        }


        // migrate a plain-text stored user to the encrypted "usr" entry
        if (instance.user != null) {
            // The raw legacy string is encrypted exactly as it was stored, not re-serialized.
            pref.edit().putString("usr", SecurityHelper.encryptAES(str)).apply();
            pref.edit().remove("user").apply();
        } else {
            str = pref.getString("usr", null);
            str = SecurityHelper.decryptAES(str);
            try {
                // A failure here also leaves user null, so the session starts signed out.
                instance.user = JSON.parseObject(str, User.class);
            } catch (Exception e) {

            }
        }
        if (instance.user != null) {
            // Credentials are restored from whichever entry produced the user.
            HttpApiInstance.api.setCredentials(String.valueOf(instance.user.uid), instance.user.token);
        }
    }
}
