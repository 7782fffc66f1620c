/*
 * Device record whose public non-transient fields form its data, while transient fields hold
 * runtime state: relay and switch status, the isConnected flag and an EZDeviceInfo. The TYPE
 * constants name the codes stored in type, and typeString turns those codes into labels.
 */
package com.galbevo.iot.model.iotdevice;

import com.videogo.openapi.bean.EZDeviceInfo;

public class IotDevice {

    public transient static final int TYPE_LAN = 1;
    public transient static final int TYPE_GPRS = 2;
    public transient static final int TYPE_WIFI = 3;
    public transient static final int TYPE_EZVIZ_IPC = 100;
    public transient static final int TYPE_RTSP_IPC = 101;

    public int uid;
    public int id;

    public String name;

    public int type;

    public int function;

    public String model;

    public String verify;

    public int auth;

    public int offlineCallEnabled;

    public float longitude;

    public float latitude;

    public String uri;

    /**
     * Transient, so these values are filled at runtime and not taken from serialized data.
     */
    public transient long relayStatus;

    public transient long switchStatus;

    public int gid;

    public int appAccount;

    public String version;

    public String firmware;

    public String mac;

    public String iccid;

    public transient EZDeviceInfo ezDeviceInfo;

    public transient boolean isConnected;

    /**
     * Only codes 1 to 3 have labels; any other code, such as 100, comes back as its decimal text
     * "100".
     */
    public static String typeString(int type) {
        switch (type) {
            case TYPE_LAN:
                return "LAN";
            case TYPE_GPRS:
                return "GPRS";
            case TYPE_WIFI:
                return "WiFi";
            default:
                return String.valueOf(type);
        }
    }
}
