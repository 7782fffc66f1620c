/*
 * Callback that receives a device id together with a map of its data fields.
 */
package com.galbevo.iot.push;

import java.util.Map;

public interface RealtimeDataListener {
    void onDataUpdate(String deviceId, Map<String, Object> data);
}
