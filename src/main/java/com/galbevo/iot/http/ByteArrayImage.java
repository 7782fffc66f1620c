/*
 * Wraps image bytes and names them by the MD5 hex digest computed once in the constructor; equals,
 * hashCode and toString all use that digest, so two instances with the same content are equal and
 * hash alike.
 */
package com.galbevo.iot.http;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import okio.ByteString;

public class ByteArrayImage {
    public final byte[] data;
    private String mMd5;

    private ByteArrayImage(byte[] data) {
        // The array is stored as passed, not copied; changing it later leaves the digest stale.
        this.data = data;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            byte[] md5Bytes = digest.digest();
            ByteString md5 = ByteString.of(md5Bytes);
            mMd5 = md5.hex();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the name falls back to the decimal text of Arrays.hashCode, so equality
            // then rests on a 32-bit hash.
            mMd5 = String.valueOf(Arrays.hashCode(data));
            e.printStackTrace();
        }
    }

    public byte[] getBytes() {
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ByteArrayImage) {
            ByteArrayImage byteArrayImage = (ByteArrayImage) obj;
            return mMd5.equals(byteArrayImage.mMd5);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mMd5.hashCode();
    }

    @Override
    public String toString() {
        return mMd5;
    }

    public static ByteArrayImage of(byte[] bytes) {
        // Null in gives null out.
        if (bytes == null) return null;
        return new ByteArrayImage(bytes);
    }
}
