/*
 * Response body for an app version check, which adds a version code, version name, download URL
 * and version log to the fields of ApiResponse.
 */
package com.galbevo.iot.http.bean;

import com.galbevo.iot.http.ApiResponse;
import com.google.gson.annotations.SerializedName;

public class AppVersion extends ApiResponse {
    /**
     * Gson reads these JSON keys with their capital first letters, so the names must match the
     * server's keys exactly.
     */
    @SerializedName("VersionCode")
    public int VersionCode;
    @SerializedName("VersionName")
    public String VersionName;
    @SerializedName("DownloadURL")
    public String DownloadURL;
    @SerializedName("VersionLog")
    public String VersionLog;
}
