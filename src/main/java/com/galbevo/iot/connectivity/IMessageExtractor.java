/*
 * Buffer that the TCP reader fills, then tells how many bytes arrived.
 */
package com.galbevo.iot.connectivity;

public interface IMessageExtractor {

    void onMessageReceived(final int remain);

    byte[] buffer();

    int offset();

    int nextCount();

    void reset();
}
