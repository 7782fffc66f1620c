/*
 * Plain holder for a cron expression, its locale, text, a count and fire times.
 */
package com.galbevo.iot.http.bean;

import java.util.List;

public class CronDescrition {
    public String cron;

    public String locale;

    public String text;

    public int nextTimes;

    public List<String> fireTimes;
}
