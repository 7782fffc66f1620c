package com.galbevo.iot.ux;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvitor.sdk.rtsp.RtspPreview;
import com.galbevo.iot.R;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.http.YsOpenApi;
import com.galbevo.iot.http.bean.EzvizAccessTokenInfo;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.videogo.EzvizApplication;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.ui.util.EZUtils;
import com.videogo.util.ConnectionDetector;

import java.util.List;

/**
 * The home screen's camera panel in realplay_play_rl. It plays one of the group's cameras (types
 * 100 and 101), the one at AppSettings.getDefaultCameraIndex(gid); the switch button picks another
 * and saves it there. RTSP streams play through RtspPreview, cameras of the cloud platform through
 * the SDK's player once the account's token is set, on the camera of getDefaultCameraChannel.
 * Playing runs only while the panel is shown and the host is started.
 */
public class EzRealPlayer {

    private final View mRoot;
    private final Activity mHost;
    private final RtspPreview mRtspPreview;
    private final SurfaceView mSurfaceView;
    private final TextView mTvTip;
    private final TextView mTvName;
    private final View mBtnSwitch;

    private int mGid = -1;
    private List<IotDevice> mDevices;
    /** The camera being played or prepared; callbacks for any other camera are dropped. */
    private IotDevice mPlaying;
    private EZPlayer mEzPlayer;
    private boolean mStarted;

    public EzRealPlayer(View root, Activity host) {
        mRoot = root;
        mHost = host;
        LayoutInflater.from(host).inflate(R.layout.ez_real_player, (ViewGroup) root, true);
        mRtspPreview = root.findViewById(R.id.realplay_rtsp_preview);
        mSurfaceView = root.findViewById(R.id.realplay_sv);
        mTvTip = root.findViewById(R.id.realplay_tip);
        mTvName = root.findViewById(R.id.realplay_camera_name);
        mBtnSwitch = root.findViewById(R.id.realplay_switch_btn);
        mBtnSwitch.setOnClickListener(v -> selectCamera());
        // Hidden until show().
        mRoot.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return mRoot.getVisibility() == View.VISIBLE;
    }

    public void show() {
        mRoot.setVisibility(View.VISIBLE);
        play();
    }

    public void hide() {
        stop();
        mRoot.setVisibility(View.GONE);
    }

    public void setDeviceList(int gid, List<IotDevice> devices) {
        mGid = gid;
        mDevices = devices;
        mBtnSwitch.setVisibility(devices != null && devices.size() > 1 ? View.VISIBLE : View.GONE);
        play();
    }

    public void onStart() {
        mStarted = true;
        play();
    }

    public void onStop() {
        mStarted = false;
        stop();
    }

    /**
     * Plays the chosen camera; one already playing goes on. An index beyond the list falls back
     * to the first camera.
     */
    private void play() {
        if (!mStarted || !isVisible()) {
            return;
        }
        if (mDevices == null || mDevices.isEmpty()) {
            stop();
            mTvName.setText("");
            mTvTip.setText("未配置摄像机");
            return;
        }
        int index = AppSettings.getDefaultCameraIndex(mGid);
        IotDevice device = mDevices.get(index >= 0 && index < mDevices.size() ? index : 0);
        mTvName.setText(TextUtils.isEmpty(device.name) ? device.mac : device.name);
        if (mPlaying != null && mPlaying.id == device.id && mPlaying.type == device.type
                && TextUtils.equals(mPlaying.mac, device.mac) && TextUtils.equals(mPlaying.uri, device.uri)) {
            return;
        }
        stop();
        mPlaying = device;
        if (device.type == IotDevice.TYPE_RTSP_IPC) {
            // RtspPreview keeps its previous URL when given another scheme, so only rtsp is passed.
            if (TextUtils.isEmpty(device.uri) || !"rtsp".equals(Uri.parse(device.uri).getScheme())) {
                mTvTip.setText("无效的视频流地址");
                return;
            }
            mTvTip.setText("");
            mRtspPreview.setVisibility(View.VISIBLE);
            mRtspPreview.setUrl(device.uri);
            mRtspPreview.startPreview();
        } else {
            mTvTip.setText("加载中...");
            mSurfaceView.setVisibility(View.VISIBLE);
            checkTokenAndPlay(device);
        }
    }

    private void stop() {
        mPlaying = null;
        mRtspPreview.stopPreview();
        mRtspPreview.setVisibility(View.GONE);
        if (mEzPlayer != null) {
            mEzPlayer.stopRealPlay();
            mEzPlayer.release();
            mEzPlayer = null;
        }
        mSurfaceView.setVisibility(View.GONE);
    }

    private void selectCamera() {
        if (mDevices == null || mDevices.size() < 2) {
            return;
        }
        String[] names = new String[mDevices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mDevices.get(i).name;
        }
        new AlertDialog.Builder(mHost).setTitle("选择摄像机")
                .setItems(names, (dialog, which) -> {
                    AppSettings.setDefaultCameraIndex(mGid, which);
                    play();
                }).show();
    }

    /**
     * Like the full-screen player: a token cached on the group is used at once; otherwise the
     * server's, or a new one from YsOpenApi when that is missing or expires within an hour.
     */
    private void checkTokenAndPlay(final IotDevice device) {
        final HardwareGroup group = DataCache.getInstance().getHardwareGroup(device.gid);
        EzvizAccessTokenInfo tokenInfo = group.getEzvizTokenCache(device.appAccount);
        if (tokenInfo != null) {
            EzvizApplication.updateSdkToken(tokenInfo.appKey, tokenInfo.accessToken, tokenInfo.expireTime);
            loadDeviceInfoAndPlay(device);
            return;
        }
        HttpApiInstance.api.getEzvizAccessToken(device.appAccount).observe((LifecycleOwner) mHost, response -> {
            if (device != mPlaying) {
                return;
            }
            if (response == null || !response.isHttpSuccessful() || !response.isSuccessful() || response.data == null) {
                mTvTip.setText(response != null && response.hasNetworkError() ? "网络异常" : "服务不可用");
                return;
            }
            if (response.data.accessToken == null
                    || response.data.expireTime - System.currentTimeMillis() < 1000 * 60 * 60) {
                fetchTokenFromYs(group, device, response.data.appKey, response.data.appSecret);
                return;
            }
            group.updateEzvizTokenCache(device.appAccount, response.data);
            EzvizApplication.updateSdkToken(response.data.appKey, response.data.accessToken, response.data.expireTime);
            loadDeviceInfoAndPlay(device);
        });
    }

    /** The new token is cached, handed to the SDK and reported to the server. */
    private void fetchTokenFromYs(HardwareGroup group, IotDevice device, String appKey, String appSecret) {
        YsOpenApi.getToken(appKey, appSecret).observe((LifecycleOwner) mHost, response -> {
            if (device != mPlaying) {
                return;
            }
            if (response == null || response.hasNetworkError() || !response.isHttpSuccessful()
                    || response.data == null || response.data.accessToken == null) {
                mTvTip.setText(response != null && response.hasNetworkError() ? "网络异常"
                        : response != null && !TextUtils.isEmpty(response.message) ? response.message : "服务不可用");
                return;
            }
            group.updateEzvizTokenCache(device.appAccount, response.data);
            EzvizApplication.updateSdkToken(appKey, response.data.accessToken, response.data.expireTime);
            HttpApiInstance.api.updateEzvizAccessToken(appKey, response.data.accessToken, response.data.expireTime)
                    .observeForever(result -> {
                    });
            loadDeviceInfoAndPlay(device);
        });
    }

    private void loadDeviceInfoAndPlay(IotDevice device) {
        if (device.ezDeviceInfo != null) {
            startEzPlay(device);
        } else {
            new GetCameraInfoTask(device).execute();
        }
    }

    private void startEzPlay(IotDevice device) {
        EZCameraInfo cameraInfo = EZUtils.getCameraInfoFromDevice(device.ezDeviceInfo,
                AppSettings.getDefaultCameraChannel(device.mac));
        if (cameraInfo == null) {
            cameraInfo = EZUtils.getCameraInfoFromDevice(device.ezDeviceInfo, 0);
        }
        if (cameraInfo == null) {
            mTvTip.setText("该设备没有摄像头");
            return;
        }
        mEzPlayer = EzvizApplication.getOpenSDK().createPlayer(cameraInfo.getDeviceSerial(), cameraInfo.getCameraNo());
        mEzPlayer.setSurfaceHold(mSurfaceView.getHolder());
        mEzPlayer.startRealPlay();
        mTvTip.setText("");
    }

    /** Fetches the device info by serial (the mac) off the main thread; 0 means success. */
    private class GetCameraInfoTask extends AsyncTask<Void, Void, EZDeviceInfo> {
        private final IotDevice device;
        private int mErrorCode = 0;

        GetCameraInfoTask(IotDevice device) {
            this.device = device;
        }

        @Override
        protected EZDeviceInfo doInBackground(Void... params) {
            if (!ConnectionDetector.isNetworkAvailable(mHost.getApplicationContext())) {
                mErrorCode = 120006;
                return null;
            }
            try {
                return EzvizApplication.getOpenSDK().getDeviceInfo(device.mac);
            } catch (BaseException e) {
                mErrorCode = e.getErrorCode();
                return null;
            }
        }

        @Override
        protected void onPostExecute(EZDeviceInfo result) {
            if (device != mPlaying) {
                return;
            }
            if (mErrorCode != 0) {
                mTvTip.setText("出错了，错误代码：" + mErrorCode);
            } else {
                device.ezDeviceInfo = result;
                startEzPlay(device);
            }
        }
    }
}
