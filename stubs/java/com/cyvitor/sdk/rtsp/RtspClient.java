package com.cyvitor.sdk.rtsp;

import android.view.Surface;

/**
 * Stand-in for the RTSP client and video decoder of com.cyvitor.sdk.rtsp, which can't be had
 * here. start() holds its thread as a running stream would, until destory(); it opens no
 * connection and decodes nothing onto the surface.
 */
public class RtspClient {

    /** Told of the stream's events; the stand-in has none to tell. */
    public interface RtspCallback {
    }

    private RtspCallback callback;
    private boolean destroyed;

    public void setCallback(RtspCallback callback) {
        this.callback = callback;
    }

    /** Plays url onto surface, returning only once destory() is called. */
    public void start(String url, Surface surface) {
        synchronized (this) {
            while (!destroyed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public synchronized void destory() {
        destroyed = true;
        notifyAll();
    }
}
