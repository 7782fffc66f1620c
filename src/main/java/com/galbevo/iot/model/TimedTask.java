/*
 * Timed task holding a title, description, IDs, an enabled flag and a cron string.
 */
package com.galbevo.iot.model;

public class TimedTask {

    public String title;
    public String description;
    public int id;
    public int enabled;
    public int gid;
    public String cron;
}
