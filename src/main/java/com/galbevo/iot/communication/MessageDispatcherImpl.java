/*
 * A single process-wide dispatcher maps each command code to one processor and forwards frame
 * bodies to it. ConnectionManager holds it only weakly, and the static instance keeps it alive.
 */
package com.galbevo.iot.communication;

import android.util.SparseArray;

public class MessageDispatcherImpl implements IMessageDispatcher {

    private static IMessageDispatcher instance;

    static {
        instance = new MessageDispatcherImpl();
    }

    private SparseArray<IMessageProcessor> processorSparseArray = new SparseArray<>();

    private MessageDispatcherImpl() {

    }

    public static IMessageDispatcher getInstance() {
        return instance;
    }

    @Override
    public void dispatch(byte[] bb , int len) {
        // Frames shorter than 5 bytes lack a command code and are dropped.
        if (len < 5) {
            return;
        }
        int cmdHeader = (bb[3] & 0xFF) << 8 | bb[4] & 0xFF;
        IMessageProcessor processor = processorSparseArray.get(cmdHeader);
        if (processor != null) {
            // The body starts at the sequence byte at index 5 and stops before the trailing
            // checksum: a 20-byte frame yields start 5 and length 14, covering indexes 5 to 18.
            processor.process(cmdHeader, bb, 5, len - 5 - 1);
        }
    }

    @Override
    public void registerMessagePrecessor(IMessageProcessor messageParser, int[] messageType) {
        for (int i = 0; i < messageType.length; i++) {
            // The first processor registered for a code keeps it; later registrations for that
            // code are ignored.
            if (processorSparseArray.get(messageType[i]) == null) {
                processorSparseArray.put(messageType[i], messageParser);
            }
        }
    }
}
