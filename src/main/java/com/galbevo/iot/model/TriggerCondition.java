/*
 * Trigger condition on a hardware value, with a threshold, a condition string, an alert message
 * and separate enable flags for alert, call and action.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

public class TriggerCondition {
    @SerializedName("id")
    public int id;

    /**
     * 阈值
     */
    @SerializedName("value")
    public Number value;

    /**
     * OPT
     */
    @SerializedName("condition")
    public String condition;

    /**
     * 消息
     */
    @SerializedName("alert")
    public String alert;

    /**
     * 使能
     */
    @SerializedName("alertEnabled")
    public int alertEnabled;

    /**
     * 使能
     */
    @SerializedName("callEnabled")
    public int callEnabled;

    /**
     * 使能
     */
    @SerializedName("actionEnabled")
    public int actionEnabled;

    /**
     * The mac, devId and hwId fields identify the device and hardware the condition watches.
     */
    @SerializedName("mac")
    public String mac;

    @SerializedName("devId")
    public int devId;

    @SerializedName("devName")
    public String devName;

    @SerializedName("hwId")
    public int hwId;

    @SerializedName("hwAddr")
    public String hwAddr;

    @SerializedName("hwName")
    public String hwName;

    @SerializedName("title")
    public String title;

    @SerializedName("limitTime")
    public String limitTime;
}
