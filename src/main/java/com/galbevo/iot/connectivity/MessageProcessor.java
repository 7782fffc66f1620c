/*
 * Default extractor that logs each received chunk as text from one 102400-byte buffer. Its
 * offset() is always 0, so every read starts at the buffer's beginning.
 */
package com.galbevo.iot.connectivity;

import android.util.Log;

public class MessageProcessor implements IMessageExtractor {

    private byte[] buffer = new byte[100 * 1024];
    private int offset = 0;

    @Override
    public void onMessageReceived(int remain) {
        // The text is decoded with the platform default charset, and remain is the byte count of
        // the last read.
        Log.i(MessageProcessor.class.getSimpleName(), "onMessageReceived:" + new String(buffer, offset, remain));
    }

    @Override
    public void reset() {
        offset = 0;
    }

    @Override
    public byte[] buffer() {
        return buffer;
    }

    @Override
    public int nextCount() {
        return buffer.length - offset;
    }

    @Override
    public int offset() {
        return 0;
    }
}
