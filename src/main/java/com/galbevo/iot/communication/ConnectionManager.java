/*
 * Holds the single TCP link to the command server and cuts its byte stream into frames. An inner
 * extractor keeps a read state over a shared 10 KB buffer and tells the connection where to place
 * the next bytes and how many are wanted. It hands each complete frame to the weakly held
 * dispatcher, which routes it by command code. obtainSequence supplies the sequence byte that
 * CommandBuilder's methods take, and send passes a built frame to the connection inside an Android
 * Message.
 */
package com.galbevo.iot.communication;

import android.os.Message;
import android.util.Log;

import com.galbevo.iot.connectivity.ConnectionListener;
import com.galbevo.iot.connectivity.IMessageExtractor;
import com.galbevo.iot.connectivity.IServerConfig;
import com.galbevo.iot.connectivity.MiscTools;
import com.galbevo.iot.connectivity.ServerConfig;
import com.galbevo.iot.connectivity.TcpConnection;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public class ConnectionManager {
    private static final int MIN_CMD_LEN = 18;

    private static ConnectionManager instance;

    /**
     * Post-incremented under the instance lock in obtainSequence; as a byte it wraps from 127 to
     * -128, so values repeat every 256 calls.
     */
    private volatile byte mSequence = 0;
    private TcpConnection mConnection;
    private IServerConfig mServerConfig;
    /**
     * Held weakly, so the dispatcher must be kept alive elsewhere, as MessageDispatcherImpl's
     * static instance is.
     */
    private WeakReference<IMessageDispatcher> mSubscriber;

    static {
        instance = new ConnectionManager();
    }

    // Frames the incoming stream: header byte, 2-byte length, then the rest of the command
    private IMessageExtractor messageExtractor = new IMessageExtractor() {
        private static final int STATE_FIND_HEADER = 1;
        private static final int STATE_READ_LENGTH = 2;
        private static final int STATE_READ_CONTENT = 3;

        private static final int LENGTH_HEADER = 1;
        private static final int LENGTH_CMD_LEN = 2;
        private static final byte CMD_HEADER = (byte) 0xA5;

        // Frames longer than this buffer are rejected in onSizeRead. A delivered frame stays here
        // only until reset, so processors must copy any bytes they keep.
        private byte[] buffer = new byte[1024 * 10];
        private int inputOffset = 0;
        private int state = STATE_FIND_HEADER;
        private int currentContentToRead = LENGTH_HEADER;

        private int currentCmdLength;

        // offset() is 0 while hunting for the header, so each candidate byte lands at index 0. On
        // a mismatch it stays 0 and the next byte overwrites it, which skips stray bytes one at a
        // time until 0xA5 appears.
        private void onHeaderRead(int count) {
            if (buffer[0] == CMD_HEADER) {
                state = STATE_READ_LENGTH;
                inputOffset += 1;
                currentContentToRead = LENGTH_CMD_LEN;
            } else {
                currentContentToRead = LENGTH_HEADER;
            }
        }

        // The two length bytes may arrive split across reads; the big-endian length is parsed from
        // indexes 1 and 2 only once both are in.
        private void onSizeRead(int count) {
            inputOffset += count;
            if (currentContentToRead == 0) {
                state = STATE_READ_CONTENT;
                currentCmdLength = (((buffer[1] & 0xff) << 8) | buffer[2] & 0xff);
                // A length of 3 or less would leave no body, and one over 10240 would overflow the
                // buffer; either drops the frame and goes back to hunting for a header.
                if (currentCmdLength <= LENGTH_CMD_LEN + LENGTH_HEADER
                        || currentCmdLength > buffer.length) {
                    reset();
                    return;
                }
                // The length counts the whole frame, so a length of 20 leaves 17 bytes to read
                // after the 3 already held.
                currentContentToRead = currentCmdLength - (LENGTH_CMD_LEN + LENGTH_HEADER);
            }
        }

        private void onCententRead(int count) {
            inputOffset += count;
            // When the count reaches zero, the whole frame sits at indexes 0 to length-1 and is
            // dispatched before the state resets.
            if (currentContentToRead == 0) {
                onMessageExtracted(buffer, currentCmdLength);
                reset();
            }
        }

        @Override
        public synchronized void onMessageReceived(int count) {
            // Decremented before the state handler runs, so each handler sees how many of the
            // wanted bytes are still missing after this read.
            currentContentToRead -= count;
            switch (state) {
                case STATE_FIND_HEADER:
                    onHeaderRead(count);
                    break;
                case STATE_READ_LENGTH:
                    onSizeRead(count);
                    break;
                case STATE_READ_CONTENT:
                    onCententRead(count);
                    break;
            }
        }

        @Override
        public synchronized void reset() {
            inputOffset = 0;
            state = STATE_FIND_HEADER;
            currentContentToRead = LENGTH_HEADER;
        }

        @Override
        public byte[] buffer() {
            return buffer;
        }

        @Override
        public synchronized int offset() {
            return inputOffset;
        }

        // Together with offset(), this tells the reader where in buffer() to place the next bytes
        // and how many to read.
        @Override
        public synchronized int nextCount() {
            return currentContentToRead;
        }
    };

    private void onMessageExtracted(byte[] bb, int len) {
        // Logs the whole frame in hex on every delivery.
        Log.d("ConnectionManager", "onMessageExtracted: " + MiscTools.Bytes2HexStr(bb, len));
        // With no subscriber set, or one already garbage-collected, the frame is dropped.
        if (mSubscriber != null) {
            IMessageDispatcher dispatcher = mSubscriber.get();
            if (dispatcher != null) {
                dispatcher.dispatch(bb, len);
            }
        }
    }

    public void setBeatsMac(byte[] mac) {
        // A MAC of any length other than 12 bytes is ignored without error.
        if (mac != null && mac.length == 12) {
            mServerConfig.setBeatsMac(mac);
        }
    }

    /**
     * Instance field initialisers run before this body, so messageExtractor already exists when it
     * is handed to the connection.
     */
    private ConnectionManager() {
        mServerConfig = ServerConfig.makeDefault();
        mConnection = new TcpConnection(mServerConfig);
        mConnection.setMessageProcessor(messageExtractor);
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void addStateListener(ConnectionListener listener) {
        mConnection.addListener(listener);
    }

    public int getConnectionState() {
        return mConnection.getState();
    }

    public void send(byte[] bb, Message message) {
        // The frame travels in the Message's obj field, replacing anything the caller put there.
        message.obj = bb;
        mConnection.send(message);
    }

    public void connect() {
        mConnection.connect();
    }

    public void close() {
        mConnection.close();
    }

    public void setProcessor(IMessageDispatcher processor) {
        if (processor != null) {
            mSubscriber = new WeakReference<IMessageDispatcher>(processor);
        } else {
            // A null processor is rejected; a non-null one replaces the previous reference.
            throw new InvalidParameterException("processor is invalid");
        }
    }

    public synchronized byte obtainSequence() {
        return mSequence++;
    }
}
