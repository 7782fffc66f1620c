/*
 * Access token and credentials for a camera platform account, filled by Gson. HardwareGroup caches
 * one per hardware ID and checks expireTime against the current time.
 */
package com.galbevo.iot.http.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 萤石开放平台Token
 */
public class EzvizAccessTokenInfo {
    @SerializedName("appid")
    public String appKey;
    @SerializedName("secret")
    public String appSecret;

    /**
     * Gson accepts either "token" or "accessToken" here, and "expire" or "expireTime" below.
     */
    @SerializedName(value = "token", alternate = {"accessToken"})
    public String accessToken;
    /**
     * HardwareGroup.getEzvizTokenCache subtracts System.currentTimeMillis from this, so it is read
     * as milliseconds.
     */
    @SerializedName(value = "expire", alternate = {"expireTime"})
    public long expireTime;
}
