/*
 * One user notification with its type, message, content, creation time and acknowledgement state,
 * mapped from JSON.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

public class UserNotification {
    /**
     * 消息ID
     */
    @SerializedName("id")
    public int id;
    /**
     * 用户消息类型
     */
    @SerializedName("type")
    public int type;
    /**
     * 消息内容
     */
    @SerializedName("msg")
    public String msg;
    /**
     * 创建时间
     */
    @SerializedName("ctime")
    public String ctime;
    /**
     * 消息内容
     */
    @SerializedName("content")
    public String content;
    /**
     * 是否已确认
     */
    @SerializedName("ack")
    public int ack;
    /**
     * 确认时间
     */
    @SerializedName("ackTime")
    public String ackTime;
}
