/*
 * Routes extracted frames to processors registered per command code.
 */
package com.galbevo.iot.communication;

public interface IMessageDispatcher {
    void dispatch(byte[] message , int messageLength);
    void registerMessagePrecessor(IMessageProcessor messageParser, int[] messageType);
}
