/*
 * Holds the two-byte command codes of the framed server protocol. CommandBuilder writes them into
 * bytes 3-4 of outgoing frames, and MessageDispatcherImpl reads the same bytes to route incoming
 * ones. Each reply code is its request code plus 0x100: LOG_IN 0x60D3 is answered by LOG_IN_RES
 * 0x61D3. A processor meant for a reply must therefore register the *_RES value.
 */
package com.galbevo.iot.communication;

public class CommandHeader {
    /**
     * Codes within a family share the high byte, and the low byte tells the requests apart (0x60D1
     * to 0x60D3 for name check, sign up and log in).
     */
    public static final int SIGN_UP = 0x60D2;
    public static final int LOG_IN = 0x60D3;
    public static final int LOG_IN_RES = 0x61D3;
    public static final int SIGN_UP_RES = 0x61D2;

    public static final int CHECK_USER_NAME = 0x60D1;
    public static final int CHECK_USER_NAME_RES = 0x61D1;

    public static final int PUSH = 0x5343;

    public static final int DEV_REGISTER = 0x60E1;
    public static final int DEV_REGISTER_RES = 0x61E1;
    public static final int DEV_UPDATE = 0x60E4;
    public static final int DEV_UPDATE_RES = 0x61E4;
    public static final int DEV_DELETE = 0x60E7;
    public static final int DEV_DELETE_RES = 0x61E7;

    public static final int DEV_ADD_AUTH = 0x60EA;
    public static final int DEV_ADD_AUTH_RES = 0x61EA;
    public static final int DEV_DEL_AUTH = 0x60EB;
    public static final int DEV_DEL_AUTH_RES = 0x61EB;


    public static final int GROUP_REGISTER = 0x60E3;
    public static final int GROUP_REGISTER_RES = 0x61E3;
    public static final int GROUP_UPDATE = 0x60E6;
    public static final int GROUP_UPDATE_RES = 0x61E6;
    public static final int GROUP_DELETE = 0x60E9;
    public static final int GROUP_DELETE_RES = 0x61E9;

    public static final int HW_REGISTER = 0x60E2;
    public static final int HW_REGISTER_RES = 0x61E2;
    public static final int HW_UPDATE = 0x60E5;
    public static final int HW_UPDATE_RES = 0x61E5;
    public static final int HW_DELETE = 0x60E8;
    public static final int HW_DELETE_RES = 0x61E8;

    /**
     * MESSAGE_FORWARD_ (0x50F1) is the code forwardCommand puts in outgoing frames;
     * MESSAGE_FORWARD (0x50F6) differs only in its low byte.
     */
    public static final int MESSAGE_FORWARD_ = 0x50F1;
    public static final int MESSAGE_FORWARD = 0x50F6;
    public static final int NOTIFY_DEV_ON_LINE = 0xEEC0;
    public static final int NOTIFY_DEV_OFF_LINE = 0xEEC1;
    public static final int CLIENT_BEATS = 0x5943;


    /**
     * FETCH_DEV_STATUS has no *_RES entry here, unlike the other fetch codes.
     */
    public static final int FETCH_DEV_STATUS = 0x60F4;
    public static final int FETCH_DEV_INFO = 0x60F1;
    public static final int FETCH_DEV_INFO_RES = 0x61F1;

    public static final int FETCH_HW_INFO = 0x60F2;
    public static final int FETCH_HW_INFO_RES = 0x61F2;

    public static final int FETCH_GROUP_INFO = 0x60F3;
    public static final int FETCH_GROUP_INFO_RES = 0x61F3;

    public static final int FETCH_HW_HISTORY = 0x60F5;
    public static final int FETCH_HW_HISTORY_RES = 0x61F5;
}
