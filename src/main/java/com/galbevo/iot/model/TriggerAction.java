package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

/**
 * Action a trigger runs on one hardware entry, mapped from JSON.
 */
public class TriggerAction {
    @SerializedName("action")
    public int action;
    /**
     * enabled is an int flag here, not a boolean.
     */
    @SerializedName("enabled")
    public int enabled;
    @SerializedName("hwId")
    public int hwId;
    @SerializedName("id")
    public int id;
    @SerializedName("mode")
    public int mode;
    @SerializedName("taskId")
    public int taskId;
    @SerializedName("triggerId")
    public int triggerId;
}
