/*
 * One point of history data: a date string with a float value. The timestamp and Date are derived
 * from it.
 */
package com.galbevo.iot.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 历史数据
 */
public class DataHistory {
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    public String getT() {
        return t;
    }

    /**
     * Parses t with the shared yyyy-MM-dd'T'HH:mm:ss formatter in the default locale. On a
     * ParseException the stack trace is printed and date and timeStamp keep their earlier values.
     */
    public void setT(String t) {
        this.t = t;
        try {
            date = dateFormatter.parse(t);
            timeStamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public float getV() {
        return v;
    }

    public void setV(float v) {
        this.v = v;
    }

    /**
     * 日期字符串
     */
    private String t;
    /**
     * 数值
     */
    private float v;

    /**
     * Milliseconds since the epoch, taken from the Date parsed in setT.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    private long timeStamp;

    public Date getDate() {
        return date;
    }

    private Date date;
}
