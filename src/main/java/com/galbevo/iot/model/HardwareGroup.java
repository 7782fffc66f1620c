/*
 * Group owned by a user, holding its IoT devices and hardware lists from JSON. It has lookups by
 * MAC or ID, and add and remove methods that keep the two lists in step. The camera device sublist
 * is built lazily, and removing or adding a device resets it. It also keeps an in-memory token
 * cache keyed by hardware ID that drops tokens close to expiry.
 */
package com.galbevo.iot.model;

import android.text.TextUtils;
import android.util.SparseArray;

import com.galbevo.iot.http.bean.EzvizAccessTokenInfo;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个用户拥有的组
 */
public class HardwareGroup {
    @SerializedName("gid")
    public int gid;

    @SerializedName("name")
    public String name;

    /**
     * The JSON key "alarmPhone" fills offlineCall.
     */
    @SerializedName("alarmPhone")
    public String offlineCall;

    @SerializedName("auth")
    public int auth;

    @SerializedName("uid")
    public int uid;

    @SerializedName("deviceList")
    public List<IotDevice> iotDeviceList;

    @SerializedName("hwList")
    public List<Hardware> hardwareList;

    /**
     * 获取IoT设备
     *
     * @param mac mac地址
     */
    public IotDevice getDevice(String mac) {
        // Linear search that returns the first match. TextUtils.equals treats two nulls as equal,
        // so a null mac matches a device whose mac is null.
        if (iotDeviceList != null) {
            for (IotDevice d : iotDeviceList) {
                if (TextUtils.equals(mac, d.mac)) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * 获取IoT设备
     *
     * @param devId 设备ID
     */
    public IotDevice getDevice(int devId) {
        if (iotDeviceList != null) {
            for (IotDevice d : iotDeviceList) {
                // Matches against the device's id field. It returns null when the list is null or
                // nothing matches.
                if (devId == d.id) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * 获取萤石设备列表
     */
    public List<IotDevice> getEzvizDeviceList() {
        // Built once and then cached until addDevice or removeDevice resets it.
        if (ezvizDeviceList == null) {
            // The result is a separate list holding the same device objects, so adding to it does
            // not change iotDeviceList.
            ezvizDeviceList = new ArrayList<>();
            if (iotDeviceList != null) {
                for (IotDevice device : iotDeviceList) {
                    // 类型100和101为萤石设备
                    if (device.type == IotDevice.TYPE_EZVIZ_IPC || device.type == IotDevice.TYPE_RTSP_IPC) {
                        ezvizDeviceList.add(device);
                    }
                }
            }
        }
        return ezvizDeviceList;
    }

    public void addDevice(IotDevice device) {
        if (iotDeviceList == null) {
            iotDeviceList = new ArrayList<>();
        }
        iotDeviceList.add(device);
        // Drops the cached camera sublist so the next getEzvizDeviceList call includes the new
        // device.
        ezvizDeviceList = null;
    }

    public void removeDevice(IotDevice device) {
        if (iotDeviceList != null) {
            iotDeviceList.remove(device);
        }
        ezvizDeviceList = null;
        if (hardwareList != null) {
            // Iterates backwards so that remove(i) does not shift an unvisited element into the
            // current index. Any hardware whose devId equals device.id, or whose mac equals
            // device.mac (including both null), is removed.
            for (int i = hardwareList.size() - 1; i >= 0; i--) {
                if (hardwareList.get(i).devId == device.id
                        || TextUtils.equals(hardwareList.get(i).mac, device.mac)) {
                    hardwareList.remove(i);
                }
            }
        }
    }


    public void addHardware(Hardware hardware) {
        if (hardwareList == null) {
            hardwareList = new ArrayList<>();
        }
        hardwareList.add(hardware);
    }

    public void removeHardware(Hardware hardware) {
        // Removes by equals, which here is object identity, since Hardware does not override it.
        hardwareList.remove(hardware);
    }

    /**
     * 获取硬件
     *
     * @param hwId 硬件ID
     */
    public Hardware getHardware(int hwId) {
        if (hardwareList != null) {
            for (Hardware hw : hardwareList) {
                if (hw.id == hwId) {
                    return hw;
                }
            }
        }
        return null;
    }


    /**
     * transient so Gson neither reads nor writes it. It is rebuilt on demand by
     * getEzvizDeviceList.
     */
    private transient List<IotDevice> ezvizDeviceList;

    // ------------------萤石设备相关数据-------------------------//
    private transient SparseArray<EzvizAccessTokenInfo> ezvizTokenMap = new SparseArray<>();

    /**
     * 更新萤石Token到缓存
     */
    public void updateEzvizTokenCache(int hwId, EzvizAccessTokenInfo tokenInfo) {
        // A later token for the same hwId replaces the earlier one.
        ezvizTokenMap.put(hwId, tokenInfo);
    }

    /**
     * 从缓存中读取萤石token
     */
    public EzvizAccessTokenInfo getEzvizTokenCache(int hwId) {
        EzvizAccessTokenInfo info = ezvizTokenMap.get(hwId);
        if (info != null) {
            long curTime = System.currentTimeMillis();
            // 剩余时间不多于一小时, 应该重新获取了
            if (info.expireTime - curTime < 1000 * 60 * 60) {
                // For example, with 3,599,999 ms left (under 3,600,000) the method returns null.
                // The stale entry stays in the map until the next updateEzvizTokenCache.
                info = null;
            }
        }
        return info;
    }
}
