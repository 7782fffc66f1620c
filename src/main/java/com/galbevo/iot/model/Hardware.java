/*
 * Details of one hardware entry, which SendCmdRequest copies into command requests.
 */
package com.galbevo.iot.model;

/**
 * 硬件的详细信息
 */
public class Hardware {
    public int id;

    public int actionDelay;

    public String name;

    public String mac;

    public String icon;

    public String addr;

    public String addr2;

    public String zone;

    public int subType;
    /**
     * 设备
     */
    public int devId;
    public int type;

    public String state0;

    public String state1;

    public String unit;

    /**
     * 设备排序
     */
    public int order;

    /**
     * 是否连接，不需要Json化
     */
    public transient Boolean isConnected;

    public String aligenieType;

    public String duerosType;

    public transient Object value;

    public transient Object value2;
}
