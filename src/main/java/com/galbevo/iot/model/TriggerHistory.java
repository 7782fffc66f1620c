/*
 * Record of a trigger firing, mapped from JSON. It holds the trigger and hardware values, an alert
 * and a message. getTimestamp turns the ts string into epoch seconds once and caches the result.
 */
package com.galbevo.iot.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TriggerHistory {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);

    @SerializedName("id")
    public int id;

    @SerializedName("devId")
    public int devId;

    @SerializedName("hwId")
    public int hwId;

    @SerializedName("triggerId")
    public int triggerId;

    @SerializedName("devName")
    public String devName;

    @SerializedName("hwName")
    public String hwName;

    @SerializedName("mac")
    public String mac;

    @SerializedName("addr")
    public String addr;

    @SerializedName("ts")
    public String ts;

    @SerializedName("alert")
    public String alert;

    @SerializedName("alertEnabled")
    public int alertEnabled;

    /**
     * triggerValue and hwValue are kept as float regardless of the JSON number's form.
     */
    @SerializedName("triggerValue")
    public float triggerValue;

    @SerializedName("hwValue")
    public float hwValue;

    @SerializedName("uid")
    public int uid;

    @SerializedName("message")
    public String message;

    /**
     * A boxed Long so that null can mark not yet parsed; Gson skips it because it has no
     * SerializedName and stays null after parsing.
     */
    private Long timestamp;

    public long getTimestamp() {
        if (timestamp == null) {
            try {
                // Parses ts with the shared yyyy-MM-dd'T'HH:mm:ss formatter in the China locale.
                // It divides milliseconds by 1000 with integer division, so 2,500 ms becomes 2. On
                // failure it stores 0 and does not parse again.
                timestamp = DATE_FORMAT.parse(ts).getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                timestamp = 0L;
            }
        }
        return timestamp;
    }
}
