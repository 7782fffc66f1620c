/*
 * Row of control history received as a positional list. Call parse after the list is filled, and
 * it copies columns 0 to 14 into typed fields that the getters return. Until parse runs, the
 * getters return null or 0. getTypeName turns the type column into a display label.
 */
package com.galbevo.iot.model;

import com.galbevo.iot.utils.TaosTimeUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 历史记录
 */
public class HistoryControlRecord extends ArrayList<Object> {

    /**
     * 用户控制
     */
    public static final int CTL_TYPE_USER = 1;

    /**
     * 定时任务控制
     */
    public static final int CTL_TYPE_TASK = 2;

    /**
     * 触发器控制
     */
    public static final int CTL_TYPE_TRIGGER = 3;

    /**
     * 场景控制
     */
    public static final int CTL_TYPE_SCENE = 4;

    public HistoryControlRecord() {
        // 16 is only the initial capacity; parse reads up to index 14.
        super(16);
    }

    private Date ctime;

    private Date rtime;

    private int uid;

    private int action;

    private String cmd;

    private String response;

    private String relatives;

    private String description;

    private String user;

    private String mac;

    private String addr;

    private int devId;

    private int hwId;

    /**
     * 操作类型，CTL_TYPE_USER 用户控制， CTL_TYPE_TRIGGER 触发器控制，CTL_TYPE_TASK 定时任务控制，CTL_TYPE_SCENE 场景控制
     */
    private int type;

    /**
     * 源ID，比如定时任务源ID,
     */
    private int srcId;

    /**
     * 任意传递的数据，弹出详情的时候使用
     */
    public transient Object srcDetails;


    /**
     * Column order: ctime, rtime, uid, action, cmd, response, relatives, description, user, mac,
     * addr, devId, hwId, type, srcId. Fewer than 15 elements makes get throw, except inside the
     * try blocks.
     */
    public void parse() {
        // Column 0 must be non-null; a null here throws NullPointerException on toString.
        this.ctime = TaosTimeUtils.parse(this.get(0).toString());
        this.rtime = this.get(1) == null ? null : TaosTimeUtils.parse(this.get(1).toString());
        try {
            // Numbers go through Float and are then cast, so "12.0" or 12.0 both give 12. A null
            // or unparsable value is ignored and the field keeps its previous value, 0 on first
            // parse.
            this.uid = (int) Float.parseFloat(this.get(2).toString());
        } catch (Exception ignored) {
        }
        try {
            this.action = (int) Float.parseFloat(this.get(3).toString());
        } catch (Exception ignored) {
        }
        // String columns become null when their element is null, and otherwise the element's
        // toString.
        this.cmd = this.get(4) == null ? null : this.get(4).toString();
        this.response = this.get(5) == null ? null : this.get(5).toString();
        this.relatives = this.get(6) == null ? null : this.get(6).toString();
        this.description = this.get(7) == null ? null : this.get(7).toString();
        this.user = this.get(8) == null ? null : this.get(8).toString();
        this.mac = this.get(9) == null ? null : this.get(9).toString();
        this.addr = this.get(10) == null ? null : this.get(10).toString();
        try {
            this.devId = (int) Float.parseFloat(this.get(11).toString());
        } catch (Exception ignored) {
        }
        try {
            this.hwId = (int) Float.parseFloat(this.get(12).toString());
        } catch (Exception ignored) {
        }
        try {
            // Compared against the CTL_TYPE_ constants in getTypeName.
            this.type = (int) Float.parseFloat(this.get(13).toString());
        } catch (Exception ignored) {
        }

        try {
            this.srcId = (int) Float.parseFloat(this.get(14).toString());
        } catch (Exception ignored) {
        }
    }

    public Date getCtime() {
        return ctime;
    }

    public Date getRtime() {
        return rtime;
    }

    public int getUid() {
        return uid;
    }

    public int getAction() {
        return action;
    }

    public String getCmd() {
        return cmd;
    }

    public String getResponse() {
        return response;
    }

    public String getRelatives() {
        return relatives;
    }

    public String getDescription() {
        return description;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getMac() {
        return mac;
    }

    public String getAddr() {
        return addr;
    }

    public int getDevId() {
        return devId;
    }

    public int getHwId() {
        return hwId;
    }

    public int getType() {
        return type;
    }

    public int getSrcId() {
        return srcId;
    }

    public String getTypeName() {
        // Any value outside 1 to 4, including the default 0 when parsing failed, gives "未知".
        switch (type) {
            case CTL_TYPE_USER:
                return "手动控制";
            case CTL_TYPE_TASK:
                return "定时动作";
            case CTL_TYPE_SCENE:
                return "场景动作";
            case CTL_TYPE_TRIGGER:
                return "触发动作";
            default:
                return "未知";
        }
    }


}
