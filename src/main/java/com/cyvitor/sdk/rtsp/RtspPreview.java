/*
 * Plays an RTSP stream into this TextureView's own surface. Playback starts when the surface
 * becomes available or a new rtsp URL is set, once both hold; each start creates a fresh
 * RtspClient and runs its start on a thread named after the view. Destroying the surface or
 * replacing the URL calls stopPreview, which ends the client and clears the field. startPreview
 * and stopPreview are synchronized on the view, so the client field changes only under that lock.
 */
package com.cyvitor.sdk.rtsp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * RTSPPlayer Preview TextureView
 */
public class RtspPreview extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Non-null means a stream was started and not yet stopped; startPreview checks it to avoid
     * starting twice.
     */
    private RtspClient rtspClient;
    /**
     * Kept so a callback set before playback still reaches clients created later.
     */
    private RtspClient.RtspCallback rtspCallback;

    private String url;
    private Thread rtspThread;

    public RtspPreview(Context context) {
        super(context);
        // Registering as listener lets the surface lifecycle drive start and stop.
        setSurfaceTextureListener(this);
    }

    public RtspPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public RtspPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public RtspPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setSurfaceTextureListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopPreview();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setRtspCallback(RtspClient.RtspCallback rtspCallback) {
        this.rtspCallback = rtspCallback;
        if(rtspClient != null) {
            // Forwards the new callback to a client that is already running.
            rtspClient.setCallback(rtspCallback);
        }
    }

    public synchronized void startPreview() {
        // Start pulling only once the surface is available, no client is running and a URL is set
        if (isAvailable() && rtspClient == null && !TextUtils.isEmpty(url)) {
            rtspClient = new RtspClient();
            rtspClient.setCallback(rtspCallback);
            // The thread keeps its own client and URL, as stopPreview may clear the field first.
            final RtspClient client = rtspClient;
            final String streamUrl = url;
            rtspThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SurfaceTexture surfaceTexture = getSurfaceTexture();
                    // Wraps the view's texture so the client draws frames into this view.
                    Surface surface = new Surface(surfaceTexture);
                    Log.d("RTSP","thread rtsp-" + hashCode() +" start");
                    client.start(streamUrl, surface);
                    Log.d("RTSP","thread rtsp-" + hashCode() +" finished");
                }
            }, "rtsp-" + hashCode());
            rtspThread.start();
        }
    }

    public synchronized void stopPreview() {
        if(rtspClient != null) {
            rtspClient.destory();
        }
        // Clearing the field lets the next startPreview pass its guard and build a new client.
        rtspClient = null;
    }

    public void setUrl(String url) {
        // Empty or unchanged URLs are ignored, so setting the same URL again never restarts the
        // stream; a new one stops the running stream and starts its own.
        if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, this.url)) {
            try {
                Uri uri = Uri.parse(url);
                String schema = uri.getScheme();
                if(TextUtils.equals(schema, "rtsp")) {
                    this.url = url;
                    stopPreview();
                    // If the surface is not yet available this does nothing, and
                    // onSurfaceTextureAvailable starts the stream later with the stored URL.
                    startPreview();
                }
            } catch (Exception e) {
                // Parse failures are only printed, leaving the previous URL and stream in place.
                e.printStackTrace();
            }
        }
    }
}
