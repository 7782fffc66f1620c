/*
 * Keeps one TCP connection to the configured server. All connect, send, heartbeat and reconnect
 * work runs in order on a private handler thread. send wraps a caller's Message; the handler sets
 * its arg1 to 1 or -1 and delivers it back to the caller's target. Each successful connect starts
 * a listen thread that reads into the current IMessageExtractor until its stream ends or fails,
 * then asks the handler to reconnect. A heartbeat goes out 15 s after the latest successful write,
 * and the fourth heartbeat tick without incoming data forces a reconnect. State changes go to
 * weakly held ConnectionListeners.
 */
package com.galbevo.iot.connectivity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TcpConnection {
    private static final int MSG_CONNECT = 1;
    private static final int MSG_RE_CONNECT = 4;
    private static final int MSG_SEND = 3;
    private static final int MSG_SEND_BEAT = 2;

    private IServerConfig config;

    /**
     * The socket and streams are replaced only on the handler thread. is is volatile because
     * listen threads compare their own stream against it.
     */
    private Socket socket;
    private OutputStream os;
    private volatile InputStream is;
    /**
     * A null extractor turns listening off: no listen thread starts, running ones stop, and write
     * errors no longer trigger a reconnect.
     */
    private volatile IMessageExtractor me = new MessageProcessor();

    private volatile int reconnectTimes = 0;

    /**
     * Written on the handler thread through onStateChange, and read from caller threads in
     * connect, close and getState.
     */
    private volatile int state;
    /**
     * Weak references keep registration from holding listeners alive; cleared entries are pruned
     * during notification.
     */
    private List<WeakReference<ConnectionListener>> wrListeners;
    /**
     * Counts heartbeat ticks since data last arrived; received bytes and disconnect reset it to 0.
     */
    private volatile int noResponseTimes = 0;

    private HandlerThread connectThread = new HandlerThread("connectThread");
    private ConnectHandler connectHandler;
    private Thread listenThread;

    public void setMessageProcessor(IMessageExtractor me) {
        this.me = me;
    }

    /**
     * HandlerThread.getLooper waits until the thread's looper exists, so the handler is ready when
     * the constructor returns.
     */
    public TcpConnection(IServerConfig config) {
        if(config == null)
            throw new IllegalArgumentException("IServerConfig should not be null");

        this.config = config;
        this.wrListeners = new ArrayList<>();
        connectThread.start();
        connectHandler = new ConnectHandler(connectThread.getLooper());
    }

    private boolean isNeedListen(){
        return me != null;
    }

    /**
     * START_RE_CONNECT is stored without notifying listeners, and disconnect overwrites it at
     * once. Listeners therefore see DISCONNECTED, then CONNECTING, then CONNECTED or DISCONNECTED
     * again.
     */
    private void reConnect() {
        state = ConnectionListener.STATE_START_RE_CONNECT;
        disconnect();
        doConnect();
    }

    private void disconnect() {
        // Queued MSG_SEND requests stay queued: they run on the next connection, or retry and
        // report their result.
        noResponseTimes = 0;

        // Dropping pending connect, reconnect and heartbeat messages keeps timers from an old
        // socket from acting on the next one.
        connectHandler.removeMessages(MSG_CONNECT);
        connectHandler.removeMessages(MSG_RE_CONNECT);
        connectHandler.removeMessages(MSG_SEND_BEAT);

        try {
            if (os != null) {
                os.close();
            }

            // Cleared before closing, so the old reader does not take its stream for the current
            // one while a new connect blocks.
            InputStream oldIs = is;
            is = null;
            if (oldIs != null) {
                oldIs.close();
            }

            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Resets the extractor so that the next connection starts with an empty buffer position.
        if (me != null)
            me.reset();

        // Always ends in DISCONNECTED and notifies listeners, even when nothing was open.
        onStateChange(ConnectionListener.STATE_DISCONNECTED);
    }

    /**
     * Runs on connectThread, so every case here, and the blocking connects and writes they
     * trigger, executes one at a time.
     */
    private class ConnectHandler extends Handler{
        public ConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CONNECT:
                    doConnect();
                    break;

                case MSG_SEND:
                    // msg.obj is the caller's Message. Its arg2 counts the attempts made, and its
                    // arg1 receives the outcome.
                    Message result = (Message) msg.obj;
                    // While not connected, a connect is tried right here; it blocks this thread
                    // for up to the connect timeout. The command itself is written only by the
                    // copy requeued 1000 ms later.
                    if(state <= ConnectionListener.STATE_DISCONNECTED){
                        result.arg2++;
                        doConnect();

                        // With arg2 starting at 0, passes 1, 2 and 3 requeue and pass 4 reports
                        // -1, so a send waits through at most four connect attempts before
                        // failing.
                        if(result.arg2 > 3){
                            result.arg1 = -1; // fail
                            result.sendToTarget();
                        }else{
                            // The copy carries the same caller Message, so the count in arg2
                            // carries over from pass to pass.
                            Message another = obtainMessage(MSG_SEND);
                            another.obj = msg.obj;
                            sendMessageDelayed(another, 1000);
                        }
                        return;
                    }

                    byte[] cmd = (byte[]) result.obj;
                    boolean success = doSend(cmd);
                    result.arg1 = success ? 1 : -1; // 1 = success
                    result.sendToTarget();
                    break;

                case MSG_SEND_BEAT:
                    if(config.beats() == null)
                        return;

                    // The increment takes the handler's lock; the listen thread resets the counter
                    // to 0 when data arrives.
                    synchronized (connectHandler){
                        noResponseTimes++;
                    }

                    // Ticks 1 to 3 each send a beat; on tick 4 with no data in between, the
                    // connection is rebuilt instead.
                    if(noResponseTimes > 3){
                        reConnect();
                        break;
                    }

                    // A successful beat write reschedules the next tick, so heartbeats repeat
                    // every 15 s while writes succeed.
                    doSend(config.beats());
                    break;

                case MSG_RE_CONNECT:
                    reConnect();
                    break;
            }
        }
    }

    /**
     * Cancelling the pending beat first means a heartbeat fires only 15 s after the latest
     * successful write. If the state is not CONNECTED, one blocking connect is tried before giving
     * up.
     */
    private boolean doSend(byte[] cmd) {
        connectHandler.removeMessages(MSG_SEND_BEAT);

        if(state != ConnectionListener.STATE_CONNECTED) {
            doConnect();
        }

        if(state != ConnectionListener.STATE_CONNECTED) {
            Log.e(TcpConnection.class.getSimpleName(), "doSend: tcp connection error");
            return false;
        }

        try {
            Log.d(TcpConnection.class.getSimpleName(), "MSG_SEND:" + MiscTools.Bytes2HexStr(cmd));
            os.write(cmd);
            os.flush();
            // 15 * 1000 = 15000 ms until the next heartbeat tick.
            connectHandler.sendEmptyMessageDelayed(MSG_SEND_BEAT, 15 * 1000);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns false in every case, but rebuilds the connection only while
            // an extractor is set.
            if(isNeedListen())
                reConnect();
        }

        return false;
    }

    /**
     * Blocks for up to config.connectTimeout(), 3000 ms with the default config. On success a new
     * listen thread is bound to the new stream; a thread from an earlier stream ends when that
     * stream is closed.
     */
    private void doConnect() {
        onStateChange(ConnectionListener.STATE_CONNECTING);
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.connectTimeout());
            os = socket.getOutputStream();
            is = socket.getInputStream();
            if(isNeedListen()) {
                listenThread = new Thread(new ListenRunnable(is), "listenThread");
                listenThread.start();
            }
            // CONNECTED is announced only after both streams and the listen thread exist.
            onStateChange(ConnectionListener.STATE_CONNECTED);
        } catch (IOException e) {
            e.printStackTrace();
            // disconnect removes pending MSG_CONNECT messages before the retry is queued, so
            // exactly one retry remains. Failures repeat every 5 s until a connect succeeds or the
            // thread quits.
            disconnect();
            connectHandler.sendEmptyMessageDelayed(MSG_CONNECT, 5 * 1000); // reconnect after 5s
        }
    }

    /**
     * Matches by identity, newest first; a listener already present is not added twice. It shares
     * the instance lock with notifyListeners and the listen thread's checks.
     */
    public synchronized void addListener(ConnectionListener connectionListener) {
        for (int i = wrListeners.size() - 1; i >= 0; i--) {
            WeakReference<ConnectionListener> wrConnectionListener = wrListeners.get(i);
            if(wrConnectionListener != null && wrConnectionListener.get() == connectionListener){
                return;
            }
        }

        wrListeners.add(new WeakReference<>(connectionListener));
    }

    public synchronized void removeListener(ConnectionListener connectionListener) {
        for (int i = wrListeners.size() - 1; i >= 0; i--) {
            WeakReference<ConnectionListener> wrConnectionListener = wrListeners.get(i);
            if (wrConnectionListener != null && wrConnectionListener.get() == connectionListener) {
                wrListeners.remove(i);
                return;
            }
        }
    }

    private void onStateChange(int newState) {
        // state is set before notifying, so a listener that calls getState sees the new value.
        this.state = newState;

        notifyListeners(newState);
    }

    /**
     * Walks from the end so that removing a cleared entry does not skip the next one. Callbacks
     * run on the calling thread, usually the handler thread, while the instance lock is held.
     */
    private synchronized void notifyListeners(int state) {
        for (int i = wrListeners.size() - 1; i >= 0; i--) {
            WeakReference<ConnectionListener> wrListener = wrListeners.get(i);
            if (wrListener != null) {
                ConnectionListener connectionListener = wrListener.get();
                if (connectionListener != null)
                    connectionListener.onStateChanged(state);
                else
                    wrListeners.remove(i);
            } else {
                wrListeners.remove(i);
            }
        }
    }

    public synchronized void connect() {
        // Ignored while connecting, connected or restarting (any positive state). Otherwise the
        // connect is queued for the handler thread rather than run on the caller's.
        if (state > ConnectionListener.STATE_DISCONNECTED)
            return;

        connectHandler.obtainMessage(MSG_CONNECT).sendToTarget();
    }

    public boolean isConnected() {
        // Socket.isConnected stays true after close, so a closed socket is checked for too.
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }

    /**
     * The caller's Message must have a target Handler, because the result is delivered with
     * sendToTarget. Its obj must be the byte[] to write, and its arg2 should start at 0 to get the
     * full retry count.
     */
    public void send(Message result) {
        Message msg = connectHandler.obtainMessage(MSG_SEND);
        msg.obj = result;
        msg.sendToTarget();
    }

    public int getState() {
        return state;
    }

    public synchronized void close() {
        // Disconnects only while the state is above DISCONNECTED; the handler thread quits in any
        // state, which also ends the retries between connect attempts.
        if (state > ConnectionListener.STATE_DISCONNECTED) {

            // Clearing the extractor first makes the listen thread exit without requesting a
            // reconnect when disconnect closes its stream.
            setMessageProcessor(null);

            // This disconnect runs on the caller's thread, not the handler thread.
            disconnect();
        }
        // quit drops every message still queued, so no further sends, heartbeats or retries run.
        connectThread.quit();
    }

    /**
     * Each runnable is bound to the input stream of one connection and only ever reads that
     * stream.
     */
    private class ListenRunnable implements Runnable {
        private InputStream localInputStream;

        public ListenRunnable(InputStream is) {
            localInputStream = is;
        }

        public void run() {

            // The loop ends when the extractor is null, the stream reaches end of input, or a read
            // throws.
            while (isNeedListen()) {
                if (localInputStream == null)
                    break;

                try {
                    // The extractor is read again on every pass, so setMessageProcessor takes
                    // effect on the next read; within a pass the one read here is used.
                    IMessageExtractor extractor = me;
                    if (extractor == null)
                        break;
                    // Blocks until data arrives. A count of 0 happens only when nextCount() is 0
                    // and is skipped without touching the heartbeat counter.
                    int count = localInputStream.read(extractor.buffer(), extractor.offset(), extractor.nextCount());

                    if (count != -1) {
                        if (count > 0) {
                            extractor.onMessageReceived(count);
                            // Any incoming bytes count as a response, clearing the heartbeat
                            // misses.
                            noResponseTimes = 0;
                        }
                    } else {
                        synchronized (TcpConnection.this){
                            // Under the instance lock, only the thread that owns the current
                            // stream asks for a reconnect. After disconnect clears is, or a newer
                            // connect replaces it, an old thread just exits.
                            if(isNeedListen() && localInputStream == is){
                                connectHandler.obtainMessage(MSG_RE_CONNECT).sendToTarget();
                            }
                        }
                        break;
                    }
                } catch (IOException e) {
                    synchronized (TcpConnection.this){
                        // The same check applies to read errors, which also occur when disconnect
                        // closes this thread's stream.
                        if(isNeedListen() && localInputStream == is){
                            e.printStackTrace();
                            connectHandler.obtainMessage(MSG_RE_CONNECT).sendToTarget();
                        }
                    }
                    break;
                }
            }
            Log.d(TcpConnection.class.getSimpleName(), "listen thread end");
        }
    }
}
