/*
 * Builds the default IServerConfig: a fixed host, port 50301, a 3000 ms connect timeout and an
 * 18-byte heartbeat packet that setBeatsMac can patch.
 */
package com.galbevo.iot.connectivity;

public class ServerConfig {

    private static final String domain = "iot.devicehub.example";
    private static final int port = 50301;


    public static IServerConfig makeDefault(){
        return new IServerConfig() {
            // Each makeDefault call gets its own array. Patching the MAC therefore changes only
            // this config, and beats() returns the same patched array.
            byte[] beats = {(byte)0xa5, 0x00, 0x12, 0x59, 0x43, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x74, 0x65, 0x73, 0x74, 0x7a };

            @Override
            public byte[] beats() {
                if(beats == null){
                    beats = new byte[]{ (byte)0xa5, 0x00, 0x12, 0x59, 0x43, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x74, 0x65, 0x73, 0x74, 0x7a };
                }

                return beats;
            }

            // overwrites 12 bytes of the beat packet, starting at index 5, with the given mac
            @Override
            public void setBeatsMac(byte[] macs) {
                // macs must hold at least 12 bytes or arraycopy throws IndexOutOfBoundsException;
                // bytes 5 to 16 are replaced and the last byte, 17, stays.
                System.arraycopy(macs, 0, beats, 5, 12);
            }

            @Override
            public int connectTimeout() {
                // Milliseconds, handed to Socket.connect as its timeout.
                return 3000;
            }

            @Override
            public String getHost() {
                return "iot.cloudhub.example";
            }


            @Override
            public int getPort() {
                return port;
            }
        };
    }
}
