/*
 * Hashes a string with MD5 and returns 32 lowercase hex characters, two per digest byte.
 */
package com.galbevo.iot.communication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String getMD5(String message) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Falls back to the input when MD5 is unavailable
        String md5Hex = message;
        if (null != md5) {
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // it; a null message throws here.
            md5.update(message.getBytes());
            byte[] b = md5.digest();
            md5Hex = getString(b);
        }
        return md5Hex;
    }
    private static String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for(int i =0 ; i<b.length; i++){
            // %02x keeps leading zeros, so byte 0x05 becomes "05" rather than "5".
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }
}
