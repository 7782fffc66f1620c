package com.videogo.openapi;

import android.view.SurfaceHolder;

/**
 * Stand-in for the camera cloud SDK's live-view player (com.videogo.openapi.EZPlayer). There is
 * no stream or decoder here: it only keeps whether it is playing, and draws nothing.
 */
public class EZPlayer {

    private final String deviceSerial;
    private final int cameraNo;
    private SurfaceHolder surfaceHolder;
    private boolean playing;

    EZPlayer(String deviceSerial, int cameraNo) {
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    public boolean startRealPlay() {
        playing = true;
        return true;
    }

    public boolean stopRealPlay() {
        playing = false;
        return true;
    }

    public void release() {
        playing = false;
        surfaceHolder = null;
    }
}
