package com.videogo;

import android.app.Application;

import com.videogo.openapi.EZOpenSDK;

/**
 * Stand-in for the camera cloud SDK's application class (com.videogo.EzvizApplication), which
 * can't be had here. It sets up the SDK's single EZOpenSDK and hands it the platform token.
 */
public class EzvizApplication extends Application {

    /** Creates the SDK instance; until then getOpenSDK() returns null. */
    public static void initSDK() {
        EZOpenSDK.initLib();
    }

    public static EZOpenSDK getOpenSDK() {
        return EZOpenSDK.getInstance();
    }

    /** Gives the SDK the token of the platform account the next calls are made with. */
    public static void updateSdkToken(String appKey, String accessToken, long expireTime) {
        EZOpenSDK sdk = getOpenSDK();
        if (sdk != null) {
            sdk.setAccessToken(appKey, accessToken, expireTime);
        }
    }
}
