/*
 * TriggerAction with the hardware's subType and name added for display.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

public class TriggerActionViewModel extends TriggerAction {
    @SerializedName("subType")
    public int subType;

    @SerializedName("hwName")
    public String hwName;
}
