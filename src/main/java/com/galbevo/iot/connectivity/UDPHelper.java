/*
 * Process-wide UDP helper. It binds one broadcast-enabled datagram socket on port 60001, runs a
 * receiver thread, and passes each received packet or error as a Message to every registered
 * Handler. The first getInstance call creates the single instance, and later calls only add their
 * handler. close clears the instance, closes the socket and drops the handler list, after which
 * getInstance builds a new one. Each send or broadcast starts a new thread that sends the bytes to
 * port 60000 at the target address.
 */
package com.galbevo.iot.connectivity;

import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UDPHelper {

    /**
     * Message.what codes for handlers. For UDP_MESSAGE_RECEIVED, obj is the DatagramPacket; for
     * UDP_IO_ERROR it is null.
     */
    public static final int SERACH_DEVICE = 100;
    public static final int UDP_IO_ERROR = -1;
    public static final int UDP_MESSAGE_RECEIVED = 1;

    private static WifiManager.MulticastLock mUDPlock;

    private InetAddress mInetAddress;
    /**
     * Set by close and checked by the receiver loop before each receive.
     */
    private Boolean IsThreadDisable = false;

    /**
     * Local port that the socket binds to; sends go to a different port, 60000.
     */
    private static Integer mPort = 60001;
    private static List<Handler> mHandlers = null;
    private static UDPHelper mInstance = null;
    /**
     * Guards changes to the static handler list and the iteration over it.
     */
    private static Object mLockHandler = new Object();
    private UDPListenner mReceiver = null;
    private UDPSender mSender = null;
    private DatagramSocket mSocket = null;

    /**
     * The static handler list exists only from here until close(); register and deRegister do
     * nothing without it.
     */
    private UDPHelper(WifiManager mWifiManager, Handler handler) {
        UDPHelper.mUDPlock = mWifiManager.createMulticastLock("UDPwifi");
        UDPHelper.mHandlers = new ArrayList<Handler>();
        UDPHelper.register(handler);

        if(mSocket == null){
            try {
                // The socket is created unbound so that SO_REUSEADDR can be set before bind, where
                // it takes effect.
                mSocket = new DatagramSocket(null);
                mSocket.setReuseAddress(true);
                mSocket.setBroadcast(true);
                // Binds the wildcard address. A failure here is only logged, and the receiver
                // thread is still started.
                mSocket.bind(new InetSocketAddress(mPort));
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        mReceiver = new UDPListenner();
        mReceiver.start();
    }

    public static void register(Handler handler) {
        // Null handlers, handlers already in the list and calls after close() are ignored.
        if (handler == null || UDPHelper.mHandlers == null || UDPHelper.mHandlers.contains(handler))
            return;

        synchronized (UDPHelper.mLockHandler) {
            UDPHelper.mHandlers.add(handler);
        }
    }

    /**
     * Pending messages of the three codes are removed from the handler, so it gets nothing already
     * queued.
     */
    public static void deRegister(Handler handler) {
        if (handler == null || UDPHelper.mHandlers == null || !UDPHelper.mHandlers.contains(handler))
            return;

        synchronized (UDPHelper.mLockHandler) {
            handler.removeMessages(SERACH_DEVICE);
            handler.removeMessages(UDP_IO_ERROR);
            handler.removeMessages(UDP_MESSAGE_RECEIVED);
            UDPHelper.mHandlers.remove(handler);
        }
    }

    /**
     * Called from the receiver and sender threads. After close has dropped the list, the
     * notification goes nowhere.
     */
    private void notifyUDPMsg(int what, Object object) {

        synchronized (UDPHelper.mLockHandler) {
            if (UDPHelper.mHandlers == null)
                return;

            for (int i = 0; i < UDPHelper.mHandlers.size(); i++) {
                Handler handler = UDPHelper.mHandlers.get(i);
                if (handler != null) {
                    // Every handler receives the same object, so they all share one packet
                    // instance.
                    handler.obtainMessage(what, object).sendToTarget();
                }
            }
        }
    }

    /**
     * When an instance already exists, the WifiManager argument is ignored and only the handler is
     * registered.
     */
    public static UDPHelper getInstance(WifiManager mWifiManager, Handler handler) {

        if (UDPHelper.mInstance == null) {
            UDPHelper.mInstance = new UDPHelper(mWifiManager, handler);
        } else {
            UDPHelper.register(handler);
        }
        return UDPHelper.mInstance;
    }

    /**
     * Returns null before the first creating call and after close.
     */
    public static UDPHelper getInstance() {
        return UDPHelper.mInstance;
    }

    public void close() {
        UDPHelper.mInstance = null;
        IsThreadDisable = true;
        if (mSocket != null) {
            // Closing the socket makes a blocked receive throw, which ends the receiver thread. An
            // error it reports after the list below is dropped reaches no handler.
            mSocket.close();
            mSocket = null;
        }

        synchronized (UDPHelper.mLockHandler) {
            for (int i = 0; i < UDPHelper.mHandlers.size(); i++) {
                Handler handler = UDPHelper.mHandlers.get(i);
                if (handler != null) {
                    handler.removeMessages(SERACH_DEVICE);
                    handler.removeMessages(UDP_IO_ERROR);
                    handler.removeMessages(UDP_MESSAGE_RECEIVED);
                }
            }
            UDPHelper.mHandlers = null;
        }
    }

    /**
     * Each call starts its own thread; mSender keeps only the most recent one.
     */
    public void send(byte[] buff, String destIP) {
        this.mSender = new UDPSender(buff, destIP);
        this.mSender.start();
    }

    public void broadcast(String str) {
        // The destination comes from the iot.lan.broadcast system property and falls back to the
        // limited-broadcast address.
        String destIP = System.getProperty("iot.lan.broadcast", "255.255.255.255");
        // The string is encoded with the platform default charset.
        this.send(str.getBytes(), destIP);
    }

    public void broadcast(byte[] buff) {
        String destIP = System.getProperty("iot.lan.broadcast", "255.255.255.255");
        this.send(buff, destIP);
    }

    class UDPListenner extends Thread {
        public UDPListenner() {
        }

        public void run() {
            try {
                while (!IsThreadDisable) {
                    // A fresh 100-byte buffer per packet lets each delivered packet keep its own
                    // data. Longer datagrams are cut to 100 bytes, and getLength gives the actual
                    // size.
                    byte[] message = new byte[100];
                    DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
                    // After close() the field is null; that ends the loop as the closed socket does.
                    DatagramSocket socket = mSocket;
                    if (socket == null)
                        throw new SocketException("Socket is closed");
                    socket.receive(datagramPacket);
                    notifyUDPMsg(UDP_MESSAGE_RECEIVED, datagramPacket);
                }
            } catch (IOException e) {
                // Any I/O error ends the receiver for good, after one UDP_IO_ERROR notification.
                e.printStackTrace();
                notifyUDPMsg(UDP_IO_ERROR, null);
            }
        }
    }

    class UDPSender extends Thread {
        byte[] message = null;
        String addr = null;

        public UDPSender(byte[] buff, String destIP) {
            this.message = buff;
            this.addr = destIP;
        }

        public void run() {
            InetAddress broadcastAddr = null;
            try {
                // A hostname is resolved on this sender thread; a lookup failure is reported as
                // UDP_IO_ERROR and nothing is sent.
                broadcastAddr = InetAddress.getByName(addr);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                notifyUDPMsg(UDP_IO_ERROR, null);
                return;
            }
            // Every send goes to port 60000 at the resolved address.
            DatagramPacket dataPacket =
                    new DatagramPacket(message, message.length, broadcastAddr, 60000);

            // close() clears the socket field; a send after it fails as on the closed socket.
            DatagramSocket socket = mSocket;
            try {
                if (socket == null)
                    throw new SocketException("Socket is closed");
                socket.send(dataPacket);
            } catch (IOException e) {
                e.printStackTrace();
                notifyUDPMsg(UDP_IO_ERROR, null);
            }
        }
    }
}
