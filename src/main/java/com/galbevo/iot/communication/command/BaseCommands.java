/*
 * Provides shared framing for outgoing commands. fillCommand writes the code and sequence byte,
 * and wrap adds the start byte, the total length and the checksum.
 */
package com.galbevo.iot.communication.command;

public class BaseCommands {
    static byte[] fillCommand(byte[] bb, int header, byte seq) {
        bb[3] = (byte) ((header & 0xFF00) >> 8);
        bb[4] = (byte) (header & 0xFF);
        bb[5] = seq;

        return bb;
    }

    /**
     * Call this last, after the body is filled, since the checksum covers every byte before it.
     */
    static byte[] wrap(byte[] bb) {
        bb[0] = (byte) 0xA5;
        bb[1] = (byte) ((bb.length & 0xFF00) >> 8);
        bb[2] = (byte) (bb.length & 0xFF);


        // Last byte holds the sum of all preceding bytes
        for (int i = 0, len = bb.length - 1; i < len; i++) {
            // Sums wrap modulo 256; the last byte must be zero on entry, as it is in a new array.
            bb[len] += bb[i];
        }

        return bb;
    }
}
