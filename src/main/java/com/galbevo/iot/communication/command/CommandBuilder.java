/*
 * Builds framed requests for the command server. Each frame carries the command code at bytes 3-4,
 * the sequence byte at 5 and the body from byte 7, with a checksum in the last byte added by wrap.
 * Login, sign-up and name check use fixed-width zero-padded fields. build sends a string as is and
 * any other object as JSON. The fetch commands copy a raw payload in unchanged.
 */
package com.galbevo.iot.communication.command;

import com.alibaba.fastjson.JSON;
import com.galbevo.iot.communication.CommandHeader;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.iotdevice.IotDevice;

public class CommandBuilder extends BaseCommands {
    public static byte[] loginCmd(byte seq, String name, String password, byte[] loginAddress ) {
        // Layout: name at 7-18, password at 19-50, login address at 51-62 and checksum at 63; byte
        // 6 stays zero.
        byte[] bb = new byte[64];
        fillCommand(bb, CommandHeader.LOG_IN, seq);

        // The limits count characters but bytes are copied, so a 15-character ASCII name keeps its
        // first 12 bytes; unused space stays zero.
        int nameLength = Math.min(name.length(), 12);
        int passwordLength = Math.min(password.length(), 32);

        System.arraycopy(name.getBytes(), 0, bb, 7, nameLength);
        System.arraycopy(password.getBytes(), 0, bb, 7 + 12, passwordLength);
        // An address of any length other than 12 is left out, and its field stays zero.
        if (loginAddress != null) {
            if (loginAddress.length == 12) {
                System.arraycopy(loginAddress, 0, bb, 7 + 44, 12);
            }
        }
        return wrap(bb);
    }

    public static byte[] nameCheckCmd(byte seq, String name) {
        // Layout: 20 bytes, with the name at 7-18 and the checksum at 19.
        byte[] bb = new byte[20];
        fillCommand(bb, CommandHeader.CHECK_USER_NAME, seq);

        // Writes the same low code byte that fillCommand has already set.
        bb[4] = (byte) 0xd1;

        int nameLength = Math.min(name.length(), 12);

        System.arraycopy(name.getBytes(), 0, bb, 7, nameLength);

        return wrap(bb);
    }

    public static byte[] signUpCmd(byte seq, String name, String password ) {
        // Layout: 52 bytes, with the name at 7-18, the password at 19-50 and the checksum at 51.
        byte[] bb = new byte[32 + 12 + 8];
        fillCommand(bb, CommandHeader.SIGN_UP, seq);

        int nameLength = Math.min(name.length(), 12);
        int passwordLength = Math.min(password.length(), 32);

        System.arraycopy(name.getBytes(), 0, bb, 7, nameLength);
        System.arraycopy(password.getBytes(), 0, bb, 7 + 12, passwordLength);

        return wrap(bb);
    }

    public static byte[] devRegisterCmd(byte seq, IotDevice d) {
        return build(seq, CommandHeader.DEV_REGISTER, d);
    }

    public static byte[] groupRegisterCmd(byte seq, HardwareGroup d) {
        return build(seq, CommandHeader.GROUP_REGISTER, d);
    }

    public static byte[] build(byte seq, int header, Object obj) {
        byte[] str;
        if (obj instanceof String) {
            str = ((String) obj).getBytes();
        } else {
            str = JSON.toJSONBytes(obj);
        }

        // Adds 8 framing bytes (7 before the body, 1 checksum after it), so a 10-byte JSON body
        // gives an 18-byte frame with length field 0x0012.
        byte[] p = new byte[8 + str.length];
        System.arraycopy(str, 0, p, 7, str.length);
        fillCommand(p, header, seq);
        return wrap(p);
    }

    public static byte[] fetchDevStatusCmd(byte[] payload) {
        byte[] p = new byte[8 + payload.length];
        // Fetch frames take no sequence argument and always carry 0.
        fillCommand(p, CommandHeader.FETCH_DEV_STATUS, (byte) 0);
        System.arraycopy(payload, 0, p, 7, payload.length);
        return wrap(p);
    }

    public static byte[] fetchDevInfoCmd(byte[] payload) {
        byte[] p = new byte[8 + payload.length];
        fillCommand(p, CommandHeader.FETCH_DEV_INFO, (byte) 0);
        System.arraycopy(payload, 0, p, 7, payload.length);
        return wrap(p);
    }

    public static byte[] fetchGroupInfoCmd(byte[] payload) {
        byte[] p = new byte[8 + payload.length];
        fillCommand(p, CommandHeader.FETCH_GROUP_INFO, (byte) 0);
        System.arraycopy(payload, 0, p, 7, payload.length);
        return wrap(p);
    }

    public static byte[] fetchHwStatusCmd(byte[] payload) {
        byte[] p = new byte[8 + payload.length];
        fillCommand(p, CommandHeader.FETCH_HW_INFO, (byte) 0);
        System.arraycopy(payload, 0, p, 7, payload.length);
        return wrap(p);
    }

    public static byte[] forwardCommand(byte[] payload, byte[] srcId, byte[] dstId) {
        // Each id gets a 12-byte slot, at 5-16 and 17-28, and the payload starts at 29. Because
        // srcId starts at index 5, its first byte overwrites the sequence byte that fillCommand
        // wrote.
        byte[] p = new byte[6 + 24 + payload.length];
        fillCommand(p, CommandHeader.MESSAGE_FORWARD_, (byte) 0);
        System.arraycopy(srcId, 0, p, 5, srcId.length);
        System.arraycopy(dstId, 0, p, 5 + 12, dstId.length);
        System.arraycopy(payload, 0, p, 5 + 24, payload.length);
        return wrap(p);
    }
}
