/*
 * User in a group, with a name, a phone, IDs and an auth level.
 */
package com.galbevo.iot.model;

/**
 * 分组中的用户
 */
public class GroupUser {
    public String name;

    public String phone;

    public long gid;

    public int uid;

    /**
     * 权限
     */
    public int auth;
}
