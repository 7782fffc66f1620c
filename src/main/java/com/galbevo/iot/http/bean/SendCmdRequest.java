/*
 * Body for a send-command call, built from one Hardware and the session user's uid plus one or two
 * values given by the caller.
 */
package com.galbevo.iot.http.bean;

import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.model.Hardware;

/**
 * 发送命令参数
 */
public class SendCmdRequest {
    public int uid;
    /**
     * The constructor sets this and id to the same value, hw.id.
     */
    public int hwId;
    public int id;
    public int subType;
    public String addr;
    public String addr2;
    public int actionDelay;

    public int devId;

    public String mac;
    public Integer value;
    public Integer value2;

    /**
     * is must hold at least one value, or reading is[0] throws ArrayIndexOutOfBoundsException;
     * with just one value, value2 stays null.
     */
    public SendCmdRequest(Hardware hw, int... is) {
        uid = UserSession.getInstance().getUid();
        id = hw.id;
        hwId = hw.id;

        addr = hw.addr;
        addr2 = hw.addr2;
        subType = hw.subType;
        actionDelay = hw.actionDelay;

        devId = hw.devId;
        mac = hw.mac;

        value = is[0];
        if (is.length > 1) {
            value2 = is[1];
        }
    }
}
