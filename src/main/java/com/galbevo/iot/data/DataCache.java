/*
 * Caches hardware groups and their devices in one singleton. The group list is saved as a JSON
 * array under "group_list" in the "data" preferences file, next to the selected group id. init
 * loads the stored state once. After that, group and device changes keep two views in step with
 * groupList: deviceMap, which maps a MAC to its device, and a LiveData set of MACs for observers.
 * setGroupList writes to preferences at once, while addGroup, removeGroup and the device methods
 * change memory only until applayChanges saves the current list. A second LiveData holds trigger
 * history lists.
 */
package com.galbevo.iot.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.TriggerHistory;
import com.galbevo.iot.model.iotdevice.IotDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataCache {

    /**
     * Created eagerly, but sp stays null until init, so any method that persists throws before
     * then.
     */
    private static DataCache instance = new DataCache();
    private SharedPreferences sp;

    private List<HardwareGroup> groupList;

    /**
     * -1 when no selection was stored.
     */
    private int mSelectedGid;
    private MutableLiveData<List<TriggerHistory>> deviceAlertLiveData = new MutableLiveData<>();
    private MutableLiveData<Set<String>> deviceMacLiveData = new MutableLiveData<>();
    private Map<String, IotDevice> deviceMap = new HashMap<>();

    private DataCache() {
    }

    public static DataCache getInstance() {
        return instance;
    }

    public static synchronized void init(Context context) {
        if (instance.sp == null) {
            instance.sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            // Runs only on the first init, because later calls find sp already set.
            instance.load();
        }
    }

    private void load() {
        String strHwGroups = sp.getString("group_list", null);
        // The empty string that setGroupList(null) stores is skipped here. A parse failure is only
        // logged. Both cases leave groupList null.
        if (!TextUtils.isEmpty(strHwGroups)) {
            try {
                groupList = JSON.parseArray(strHwGroups, HardwareGroup.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mSelectedGid = sp.getInt("selected_gid", -1);
        collectDeviceMacSet();
    }

    /**
     * postValue is asynchronous, so getValue may still return the old set right after this call. A
     * MAC that appears in several groups is held once, and the last device seen wins in deviceMap,
     * which is built anew from the list.
     */
    private void collectDeviceMacSet() {
        deviceMap.clear();
        if (groupList == null) {
            // A null list publishes a null set, which hasDeviceMac reads as holding no MAC once
            // delivered.
            deviceMacLiveData.postValue(null);
        } else {
            Set<String> macSet = new HashSet<>();
            for (HardwareGroup group : groupList) {
                if (group.iotDeviceList != null) {
                    for (IotDevice device : group.iotDeviceList) {
                        macSet.add(device.mac);
                        deviceMap.put(device.mac, device);
                    }
                }
            }
            deviceMacLiveData.postValue(macSet);
        }
    }

    public List<HardwareGroup> getGroupList() {
        return groupList;
    }

    public synchronized void setGroupList(List<HardwareGroup> hwGroupList) {
        this.groupList = hwGroupList;
        collectDeviceMacSet();
        // An empty string stands for a null list, and load then leaves groupList null again.
        String value = "";
        if (groupList != null) {
            value = JSON.toJSONString(groupList);
        }
        sp.edit().putString("group_list", value).apply();
    }

    /**
     * Changes memory only; the list is saved by a later applayChanges or setGroupList.
     */
    public synchronized void addGroup(HardwareGroup group) {
        if (groupList == null) {
            groupList = new ArrayList<>();
        }
        groupList.add(group);

        if (group.iotDeviceList != null) {
            // Changes the current set in place without posting it, so observers are not called
            // from here; a new set, when none was posted yet, is posted.
            Set<String> macSet = deviceMacLiveData.getValue();
            if (macSet == null) {
                macSet = new HashSet<>();
                deviceMacLiveData.postValue(macSet);
            }
            for (IotDevice device : group.iotDeviceList) {
                macSet.add(device.mac);
                deviceMap.put(device.mac, device);
            }
        }
    }

    public synchronized void removeGroup(HardwareGroup group) {
        if (groupList != null) {
            // Each MAC of the removed group leaves both the set and the map, even when another
            // group still lists that MAC. The set is changed in place without a post.
            groupList.remove(group);

            if (group.iotDeviceList != null) {
                Set<String> macSet = deviceMacLiveData.getValue();
                for (IotDevice device : group.iotDeviceList) {
                    if (macSet != null) {
                        macSet.remove(device.mac);
                    }
                    deviceMap.remove(device.mac);
                }
            }
        }
    }

    /**
     * Takes the old devices out first, then adds the new ones, so a shared MAC survives. For old
     * [A,B] and new [B,C], A and B are removed, then B and C are added, leaving {B,C}.
     */
    public synchronized void updateGroupDevice(HardwareGroup group, List<IotDevice> newList) {
        Set<String> macSet = deviceMacLiveData.getValue();

        if (group.iotDeviceList != null) {
            for (IotDevice device : group.iotDeviceList) {
                deviceMap.remove(device.mac);
                if (macSet != null) {
                    macSet.remove(device.mac);
                }
            }
        }

        // When no set exists yet, a new one is made and posted at the end.
        if (macSet == null) {
            macSet = new HashSet<>();
        }
        if (newList != null) {
            for (IotDevice iotDevice : newList) {
                deviceMap.put(iotDevice.mac,iotDevice);
                macSet.add(iotDevice.mac);
            }
        }

        // Assigns the new list before posting, so observers woken by the post see it on the group.
        group.iotDeviceList = newList;
        deviceMacLiveData.postValue(macSet);
    }

    public int getSelectedGid() {
        return mSelectedGid;
    }

    public void setSelectedGid(int mSelectedGid) {
        this.mSelectedGid = mSelectedGid;
        sp.edit().putInt("selected_gid", mSelectedGid).apply();
    }

    /**
     * Not synchronized. It loops over a copy of the list and returns the first group with a
     * matching gid, or null.
     */
    public HardwareGroup getHardwareGroup(int gid) {
        List<HardwareGroup> groupList = this.groupList;
        if (groupList != null) {
            List<HardwareGroup> list = new ArrayList<HardwareGroup>(groupList);
            for (HardwareGroup hardwareGroup : list) {
                if (hardwareGroup.gid == gid) {
                    return hardwareGroup;
                }
            }
        }
        return null;
    }

    /**
     * If the device's gid matches no group, the group is null and the overload below does nothing.
     */
    public synchronized void onAddDevice(IotDevice device) {
        HardwareGroup group = getHardwareGroup(device.gid);
        onAddDevice(group, device);
    }

    public synchronized void onAddDevice(HardwareGroup group, IotDevice device) {
        // Device adds are dropped until a group list exists.
        if (groupList == null) {
            return;
        }

        if (group != null) {
            group.addDevice(device);

            Set<String> macSet = deviceMacLiveData.getValue();
            if (macSet == null) {
                macSet = new HashSet<>();
            }
            // Posts only when the MAC is new to the set. A freshly made set always gets posted,
            // since its first add returns true.
            if (macSet.add(device.mac)) {
                deviceMacLiveData.postValue(macSet);
            }
            deviceMap.put(device.mac, device);
        }
    }

    public synchronized void onRemoveDevice(HardwareGroup group, IotDevice device) {

        if (group != null) {
            group.removeDevice(device);

            Set<String> macSet = deviceMacLiveData.getValue();
            if (macSet != null) {
                macSet.remove(device.mac);
                // Posts the same set object even when the MAC was not in it.
                deviceMacLiveData.postValue(macSet);
            }
            deviceMap.remove(device.mac);
        }
    }

    public IotDevice getDevice(String mac) {
        return deviceMap.get(mac);
    }

    /**
     * Uses the same format as setGroupList, so load can read either one.
     */
    public void applayChanges() {
        List<HardwareGroup> groupList = this.groupList;
        String value = "";
        if (groupList != null) {
            value = JSON.toJSONString(groupList);
        }
        sp.edit().putString("group_list", value).apply();
    }

    public LiveData<List<TriggerHistory>> getDeviceAlertLiveData() {
        return deviceAlertLiveData;
    }

    public void addDeviceAlertList(List<TriggerHistory> alertList) {
        if (alertList == null || alertList.size() == 0) {
            return;
        }
        List<TriggerHistory> current = deviceAlertLiveData.getValue();
        // Reverses the caller's list in place and reuses it as the new value. For incoming [a,b]
        // and current [c], observers get [b,a,c].
        Collections.reverse(alertList);
        if (current != null) {
            alertList.addAll(current);
        }
        deviceAlertLiveData.postValue(alertList);
    }

    public MutableLiveData<Set<String>> getDeviceMacLiveData() {
        return deviceMacLiveData;
    }

    public boolean hasDeviceMac(String mac) {
        // Reads the last delivered set, and a null set gives false.
        return deviceMacLiveData.getValue() != null ? deviceMacLiveData.getValue().contains(mac) : false;
    }
}
