/*
 * Packs network settings into a 60-byte configuration frame: the SSID, a DHCP flag, the IPv4
 * address, mask, gateway and DNS as four raw bytes each, and the port. Fields given as null stay
 * zero, as do bytes 34-57.
 */
package com.galbevo.iot.communication.command;

public class LANConfigCommand {

    public static byte[] build(String ssid, boolean useDhcp,
                               String ip, String subnetMask, String gateway,
                               byte[] dns,
                               int port ) {
        byte[] bb = new byte[60];

        // Frame markers at both ends
        bb[0] = 0x55;
        bb[1] = (byte) 0xAA;
        bb[58] = 0x55;
        bb[59] = (byte) 0xAA;

        // The SSID field spans bytes 2-13, ahead of the DHCP flag at 14; longer names are cut
        // to its 12 bytes.
        byte[] ssidBytes = ssid.getBytes();
        // A null ssid throws before this line; a shorter name leaves the rest of its field zero.
        System.arraycopy(ssidBytes, 0, bb, 2, Math.min(ssidBytes.length, 12));
        bb[14] = (byte) (useDhcp ? 1 : 0);
        if (ip != null) {
            System.arraycopy(ipTo4Bytes(ip), 0, bb, 15, 4);
        }
        if (subnetMask != null) {
            System.arraycopy(ipTo4Bytes(subnetMask), 0, bb, 19, 4);
        }
        if (gateway != null) {
            System.arraycopy(ipTo4Bytes(gateway), 0, bb, 23, 4);
        }
        if (dns != null) {
            // dns must hold at least 4 bytes, and only the first 4 are used.
            System.arraycopy(dns, 0, bb, 27, 4);
        }

        // Port in little-endian order
        bb[31] = (byte) (port & 0xFF);
        // For example, port 8080 (0x1F90) is written as 0x90 then 0x1F.
        bb[32] = (byte) ((port & 0xFF00) >> 8);

        bb[33] = 0x01;
        return bb;
    }


    /**
     * Parses dotted IPv4 text. Any other part count yields four zero bytes, and a non-numeric part
     * throws NumberFormatException.
     */
    private static byte[] ipTo4Bytes(String ip) {
        byte[] bb = new byte[4];
        String[] strArray = ip.split("\\.");
        if (strArray.length == 4) {
            for (int i = 0; i < strArray.length; i++) {
                // The cast keeps only the low 8 bits, so "192" becomes (byte) -64, which is 0xC0
                // on the wire.
                bb[i] = (byte) Integer.valueOf(strArray[i]).intValue();
            }
        }
        return bb;
    }
}
