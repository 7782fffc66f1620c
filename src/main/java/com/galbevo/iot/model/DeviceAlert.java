/*
 * Device alert record whose alert field holds JSON text. The message is parsed lazily with
 * fastjson, and ts is parsed lazily into epoch seconds. Both results are cached after the first
 * call.
 */
package com.galbevo.iot.model;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class DeviceAlert {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);

    public int id;

    public int devId;

    public String devName;

    public String mac;

    public String ts;

    public String alert;

    private Map<String, Object> dataMap;

    private String message;

    private Long timestamp;


    /**
     * Parses alert only once it succeeds. If parsing throws, dataMap stays null and the next call
     * tries again.
     */
    private void prepare() {
        if (dataMap != null) {
            return;
        }
        try {
            dataMap = JSON.parseObject(alert);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getMessage() {
        // Cached after the first call, so this is an empty string when alert has no "msg" key or
        // can't be parsed.
        if (message == null) {
            message = "";
            prepare();
            if (dataMap != null && dataMap.containsKey("msg")) {
                message = String.valueOf(dataMap.get("msg"));
            }
        }
        return message;
    }

    public long getTimestamp() {
        if (timestamp == null) {
            try {
                // Divides milliseconds by 1000 with integer division, so 1,700 ms becomes 1
                // second. A parse failure stores 0 and is not retried.
                timestamp = DATE_FORMAT.parse(ts).getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                timestamp = 0L;
            }
        }
        return timestamp;
    }
}
