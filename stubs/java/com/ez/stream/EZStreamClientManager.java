package com.ez.stream;

import android.content.Context;

/**
 * Stand-in for the camera cloud SDK's stream client manager (com.ez.stream.EZStreamClientManager).
 * There is no stream client here, so it holds no stream tokens to clear.
 */
public class EZStreamClientManager {

    private static EZStreamClientManager instance;

    public static synchronized EZStreamClientManager create(Context context) {
        if (instance == null) {
            instance = new EZStreamClientManager();
        }
        return instance;
    }

    /** Drops the cached stream tokens; 0 means done. */
    public int clearTokens() {
        return 0;
    }
}
