package com.videogo.openapi;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;

/**
 * Stand-in for the camera cloud SDK's entry point (com.videogo.openapi.EZOpenSDK). It keeps the
 * platform token the app hands it; the platform itself can't be reached from here, so a device
 * is described from its serial alone (one camera, number 1), and a probe finds no set-up modes.
 */
public class EZOpenSDK {

    /** The token is missing or has expired. */
    public static final int ERROR_SESSION_EXPIRED = 110002;

    private static EZOpenSDK instance;

    private String appKey;
    private String accessToken;
    private long expireTime;

    /** Creates the single instance; getInstance() returns null before. */
    public static synchronized void initLib() {
        if (instance == null) {
            instance = new EZOpenSDK();
        }
    }

    public static EZOpenSDK getInstance() {
        return instance;
    }

    public synchronized void setAccessToken(String appKey, String accessToken, long expireTime) {
        this.appKey = appKey;
        this.accessToken = accessToken;
        this.expireTime = expireTime;
    }

    private synchronized void checkToken() throws BaseException {
        if (accessToken == null || expireTime < System.currentTimeMillis()) {
            throw new BaseException("access token missing or expired", ERROR_SESSION_EXPIRED);
        }
    }

    /** The device of that serial on the token's account. Blocking: call off the main thread. */
    public EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
        checkToken();
        EZDeviceInfo info = new EZDeviceInfo();
        info.setDeviceSerial(deviceSerial);
        info.setDeviceName(deviceSerial);
        EZCameraInfo camera = new EZCameraInfo();
        camera.setDeviceSerial(deviceSerial);
        camera.setCameraNo(1);
        camera.setCameraName(deviceSerial);
        info.getCameraInfoList().add(camera);
        return info;
    }

    /** Which Wi-Fi set-up modes the camera supports. Blocking: call off the main thread. */
    public EZProbeDeviceInfoResult probeDeviceInfo(String deviceSerial, String deviceType) {
        return new EZProbeDeviceInfoResult();
    }

    /** A live-view player of one camera of a device. */
    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(deviceSerial, cameraNo);
    }
}
