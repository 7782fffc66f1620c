package com.videogo.openapi.bean;

/**
 * Stand-in for the camera cloud SDK's probe answer: which Wi-Fi set-up modes a camera supports.
 */
public class EZProbeDeviceInfo {
    private int supportAP;
    private int supportWifi;
    private int supportSoundWave;

    public int getSupportAP() {
        return supportAP;
    }

    public int getSupportWifi() {
        return supportWifi;
    }

    public int getSupportSoundWave() {
        return supportSoundWave;
    }
}
