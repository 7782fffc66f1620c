/*
 * Callback for TCP connection state changes; TcpConnection treats zero and the negative codes as
 * not connected.
 */
package com.galbevo.iot.connectivity;

public interface ConnectionListener {
    public int STATE_CONNECT_TIMEOUT = -1;
    public int STATE_CONNECT_REJECT = -2;
    public int STATE_CONNECT_NO_ROUTE = -3;
    public int STATE_DISCONNECTED = 0;
    public int STATE_CONNECTING = 1;
    public int STATE_CONNECTED = 2;
    public int STATE_START_RE_CONNECT = 3;

    void onStateChanged(int state);
}
