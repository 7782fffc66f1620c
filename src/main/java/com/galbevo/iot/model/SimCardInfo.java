/*
 * SIM card status and usage details, mapped from JSON.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

public class SimCardInfo {

    @SerializedName("expireTime")
    public String expireTime;
    @SerializedName("activateDate")
    public String activateDate;
    @SerializedName("usage")
    public String usage;
    /**
     * package is a Java keyword, so the JSON key "package" maps to totalPackage.
     */
    @SerializedName("package")
    public String totalPackage;
    @SerializedName("state")
    public int state;
    @SerializedName("stateMsg")
    public String stateMsg;

    @SerializedName("msisdn")
    public String msisdn;

    @SerializedName("iccid")
    public String iccid;

    @SerializedName("chargeUrl")
    public String chargeUrl;
}
