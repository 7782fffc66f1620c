/*
 * Builds fixed 17-byte device frames, one method each for setting a temperature, reading and
 * switching an output. Each frame opens with 0xDC 0xCD, closes with 0xCD 0xDC and carries the
 * sequence byte at index 2, with bytes 3-4 left zero. Unlike CommandBuilder's frames, they get no
 * length field or checksum.
 */
package com.galbevo.iot.communication.command;

public class HardwarCommandBuilder {
    public static byte[] setTemperatureCmd(byte seq, int deviceId, int temp, int mode) {
        byte[] bb = new byte[11 + 6];
        bb[0] = (byte) 0xDC;
        bb[1] = (byte) 0xCD;
        bb[2] = seq;

        bb[5] = 0x3A;
        bb[6] = 0;
        bb[7] = 0x11;
        bb[8] = (byte) 0xD4;
        // Only the low byte of deviceId is kept, so ids above 255 wrap: 257 is sent as 1.
        bb[9] = (byte) (deviceId & 0xFF);
        // Sign flag followed by the absolute value
        bb[10] = (byte) (temp < 0 ? 0 : 1);
        // For example, temp -25 gives bytes 0, 0x00, 0x19; magnitudes above 65535 lose their high
        // bits.
        bb[11] = (byte) ((Math.abs(temp) & 0xFF00) >> 8);
        bb[12] = (byte) (Math.abs(temp) & 0xFF);

        bb[13] = (byte) (mode);
        bb[14] = 0;
        bb[15] = (byte) 0xCD;
        bb[16] = (byte) 0xDC;
        return bb;
    }

    public static byte[] readCmd(byte seq) {
        byte[] bb = new byte[11 + 6];
        bb[0] = (byte) 0xDC;
        bb[1] = (byte) 0xCD;
        bb[2] = seq;

        bb[5] = (byte) 0xB1;
        bb[6] = 0x0;
        bb[7] = 0x11;

        bb[8] = 0x1;
        bb[9] = 0x1;
        bb[10] = 0x1;
        bb[11] = 0x1;
        bb[12] = 0x1;
        bb[13] = 0x1;
        bb[14] = 0x1;

        bb[15] = (byte) 0xCD;
        bb[16] = (byte) 0xDC;
        return bb;
    }

    public static byte[] switchCmd(byte seq, int addr, boolean onoff, int data, int param) {
        byte[] bb = new byte[11 + 6];
        bb[0] = (byte) 0xDC;
        bb[1] = (byte) 0xCD;
        bb[2] = seq;
        bb[5] = (byte) 0xA1;
        bb[6] = 0x0;
        bb[7] = 0x11;
        bb[8] = (byte) 0xE1;
        bb[9] = (byte) (addr & 0xFF);

        // Switching off sends 0x22 and ignores data; switching on sends the low byte of data.
        bb[10] = onoff ? (byte) (data & 0xFF) : 0x22;
        // param goes big-endian into bytes 11-12.
        bb[11] = (byte) ((param >> 8) & 0xFF);
        bb[12] = (byte) (param & 0xFF);
        bb[13] = 0;
        bb[14] = 2;

        bb[15] = (byte) 0xCD;
        bb[16] = (byte) 0xDC;

        return bb;
    }
}
