/*
 * Server address, connect timeout and heartbeat packet that TcpConnection uses.
 */
package com.galbevo.iot.connectivity;

public interface IServerConfig {
    String getHost();

    int getPort();

    int connectTimeout();

    byte[] beats();

    void setBeatsMac(byte[] beats);
}
