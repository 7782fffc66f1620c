/*
 * One action in a scene, mapped from JSON.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

/**
 * 场景动作
 */
public class SceneAction {

    @SerializedName("id")
    public int id;
    @SerializedName("sid")
    public int sid;
    /**
     * 名称
     */
    @SerializedName("name")
    public String title;
    @SerializedName("hwId")
    public int hwId;
    /**
     * 动作类型
     */
    @SerializedName("subType")
    public int subType;
    /**
     * 执行动作
     */
    @SerializedName("action")
    public int action;
}
