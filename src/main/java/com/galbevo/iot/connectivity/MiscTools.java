package com.galbevo.iot.connectivity;

/**
 * Small helpers for the device link: address checks and hex dumps of frames.
 */
public class MiscTools {

    /**
     * True for a dotted IPv4 address: four decimal parts of 0 to 255, e.g. "192.168.1.10".
     */
    public static boolean isIPAddress(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static String Bytes2HexStr(byte[] bytes) {
        return Bytes2HexStr(bytes, bytes == null ? 0 : bytes.length);
    }

    /**
     * The first len bytes as two uppercase hex digits each, no separators, like the MACs shown in
     * the app.
     */
    public static String Bytes2HexStr(byte[] bytes, int len) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }
}
