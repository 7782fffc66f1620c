/*
 * Camera platform account in a group, mapped from JSON by Gson.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

public class CameraPlaformAccount {
    @SerializedName("platform")
    public String platform;

    /**
     * The JSON key "appid" fills appkey.
     */
    @SerializedName("appid")
    public String appkey;
    @SerializedName("secret")
    public String secret;

    /**
     * gid is the group's ID, while id identifies this account record.
     */
    @SerializedName("id")
    public int id;

    @SerializedName("gid")
    public int gid;

    @SerializedName("alias")
    public String alias;

    @SerializedName("token")
    public String token;

    /**
     * 过期日期
     */
    @SerializedName("expire")
    public long expire;
}
