/*
 * A user's IoT devices and basic hardware list, read from the JSON keys "devList" and
 * "hardwareList".
 */
package com.galbevo.iot.model;

import com.galbevo.iot.model.hardware.HardwareBasic;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 用户硬件
 */
public class UserData {
    @SerializedName("devList")
    public List<IotDevice> devList;

    @SerializedName("hardwareList")
    public List<HardwareBasic> hardwareList;
}
