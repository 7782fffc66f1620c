/*
 * Plain holder pairing a devId with a user's uid, userName, tel and an auth value.
 */
package com.galbevo.iot.model.iotdevice;

public class DevAuth {

    public int auth;

    public String tel;

    public int devId;

    public String userName;

    public int uid;
}
