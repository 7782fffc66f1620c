/*
 * Sets up the app process: on create it stores a static handle to the application, initialises
 * settings, the data cache and the user session, and sets HTTP logging from DEBUG. It also
 * registers a screen-state receiver that asks the push connection to re-check itself each time the
 * screen turns on.
 */
package com.galbevo.iot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.push.MqttServiceManager;
import com.videogo.EzvizApplication;

public class IotApplication extends EzvizApplication {
    private static Context sApplication;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getApplication() {
        return sApplication;
    }

    private BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields an empty action, so nothing is done.
            String action = intent != null ? intent.getAction() : "";

            // Re-check the push connection whenever the screen turns on
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                MqttServiceManager.getInstance().checkConnection();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;

        AppSettings.init(this);
        HttpApiInstance.api.enableLog(BuildConfig.DEBUG);
        DataCache.init(this);
        UserSession.init(getSharedPreferences("data", MODE_PRIVATE));

        // USER_PRESENT and SCREEN_OFF are also delivered here, but the receiver acts only on
        // SCREEN_ON.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mPhoneStateReceiver, intentFilter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so on devices the receiver stays
        // registered for the life of the process.
        unregisterReceiver(mPhoneStateReceiver);
    }
}
