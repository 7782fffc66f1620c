package com.videogo.openapi.bean;

/**
 * Stand-in for the camera cloud SDK's probe result (com.videogo.openapi.bean
 * .EZProbeDeviceInfoResult): the probe answer, null when the platform gave none.
 */
public class EZProbeDeviceInfoResult {
    private EZProbeDeviceInfo probeDeviceInfo;

    public EZProbeDeviceInfo getEZProbeDeviceInfo() {
        return probeDeviceInfo;
    }
}
