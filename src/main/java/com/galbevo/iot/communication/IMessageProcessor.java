/*
 * Handles one frame's body for a command code it registered.
 */
package com.galbevo.iot.communication;

public interface IMessageProcessor {
    boolean process(int cmdHeader, final byte[] buffer, int start, int len);

}
