/*
 * Singleton broadcast receiver that keeps Wi-Fi enabled, Wi-Fi connected, mobile connected and
 * overall connected flags up to date from system connectivity broadcasts. startListen registers
 * the one instance for three actions on the given context, and stopListen unregisters it and drops
 * that context. The flags are volatile and are read through static getters. Only the connectivity
 * action notifies the listeners added through registerForState, and it does so newest first.
 */
package com.galbevo.iot.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkState extends BroadcastReceiver {

    /**
     * Created eagerly when the class loads and never reassigned, so the static methods always
     * reach this same object.
     */
    private static volatile NetworkState instance = new NetworkState();
    /**
     * Kept so that stop can unregister from the same context; null means the receiver is not
     * registered.
     */
    private Context context;

    private volatile boolean isWlanConnected = false;
    private volatile boolean isWlanEnabled = false;
    private volatile boolean isMobileConnected = false;
    private volatile boolean isConnected = false;

    private List<NetworkStateListener> networkStateListenerList = new ArrayList<>();

    private NetworkState() {
    }

    /**
     * The receiver gets each of the three actions below through onReceive, which Android calls on
     * the main thread for receivers registered this way.
     */
    private void initInternal(Context context) {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(this, filter);
    }

    private void stop(){
        // Does nothing if startListen was never called or the receiver is already unregistered.
        if(context != null){
            context.unregisterReceiver(this);
            context = null;
        }
    }

    public static void startListen(Context context) {
        getInstance().initInternal(context);
    }

    public static void stopListen(){
        instance.stop();
    }

    /**
     * 判断当前wifi是否连接
     *
     * @return true/false 连接/未连接 <br/>
     */
    public static boolean isWlanConnected() {
        return getInstance().isWlanConnected;
    }

    /**
     * 判断Wifi网络是否使能
     *
     * @return true/false 使能/未使能 <br/>
     */
    public static boolean isWlanEnabled() {
        return getInstance().isWlanEnabled;
    }

    /**
     * 判断网络是否连接
     *
     * @return true/false 连接/未连接
     */
    public static boolean isConnected() {
        return getInstance().isConnected;
    }

    static NetworkState getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // The transitional states (enabling, disabling, unknown) leave isWlanEnabled as it
            // was, so only ENABLED and DISABLED change it.
            switch (state) {
                case WifiManager.WIFI_STATE_ENABLING:
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    isWlanEnabled = true;
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    isWlanEnabled = false;
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    break;
            }
        }

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra leaves isWlanConnected unchanged. Any state other than CONNECTED,
            // for example CONNECTING, sets it to false.
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                isWlanConnected = state == NetworkInfo.State.CONNECTED;
            }
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The active network is queried directly rather than read from the intent's extras.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            if (null != networkInfo) {
                isConnected = networkInfo.isConnected();

                if (isConnected) {
                    // A connected network of any other type sets isConnected but leaves the other
                    // flags alone and notifies no listener.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWlanConnected = true;
                        // The type passed on is the ConnectivityManager constant, TYPE_WIFI here
                        // and TYPE_MOBILE below.
                        notifyListener(true, networkInfo.getType());
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        isMobileConnected = true;
                        notifyListener(true, networkInfo.getType());
                    }
                } else {
                    isConnected = false;
                    isWlanConnected = false;
                    isMobileConnected = false;
                    // A type of -1 tells listeners that there is no usable network.
                    notifyListener(false, -1);
                }
            } else {
                // No active network at all is handled the same way as a disconnected one: every
                // flag is cleared and listeners get false and -1.
                isConnected = false;
                isWlanConnected = false;
                isMobileConnected = false;
                notifyListener(false, -1);
            }
        }
    }

    /**
     * Listeners are compared by identity, so adding the same object twice keeps one entry; null is
     * rejected with an exception.
     */
    private void registerListener(NetworkStateListener networkStateListener) {
        if(networkStateListener == null)
            throw new IllegalArgumentException("NetworkStateListener should not be null");

        for (NetworkStateListener it: networkStateListenerList) {
            if(it == networkStateListener){
                return;
            }
        }

        networkStateListenerList.add(networkStateListener);
    }

    /**
     * Removes the first match found from the end. A listener that was never registered is ignored.
     */
    private void unRegisterListener(NetworkStateListener networkStateListener){
        for (int i = networkStateListenerList.size() - 1; i >= 0; i--) {
            if(networkStateListener == networkStateListenerList.get(i)){
                networkStateListenerList.remove(i);
                return ;
            }
        }
    }

    private void notifyListener(boolean isConnected, int type){
        Log.i("NetworkSTate", "isConnected="+isConnected + ", type="+type);
        // Walking from the end lets a listener unregister itself inside its callback without the
        // loop skipping the others; null entries are pruned as they are met.
        for (int i= networkStateListenerList.size() - 1; i>=0; i--) {
            NetworkStateListener networkStateListener = networkStateListenerList.get(i);
            if(networkStateListener != null){
                networkStateListener.onNetworkStateChanged(isConnected, type);
            }else{
                networkStateListenerList.remove(i);
            }
        }
    }

    public static void registerForState(NetworkStateListener networkStateListener){
        getInstance().registerListener(networkStateListener);
    }

    public static void unRegisterForState(NetworkStateListener networkStateListener){
        getInstance().unRegisterListener(networkStateListener);
    }

    /**
     * When connected, type is ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; when not, isConnected
     * is false and type is -1.
     */
    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean isConnected, int type);
    }
}
