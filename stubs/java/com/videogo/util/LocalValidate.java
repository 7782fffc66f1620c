package com.videogo.util;

import android.text.TextUtils;

import com.videogo.exception.BaseException;

/**
 * Stand-in for the camera cloud SDK's local input checks (com.videogo.util.LocalValidate).
 */
public class LocalValidate {

    /** The serial is empty. */
    public static final int SERIAL_NO_IS_NULL = 410026;
    /** The text is no camera serial: it holds other than letters and digits. */
    public static final int SERIAL_NO_UNRECOGNIZED = 410030;

    /** Throws when the text can't be a camera's serial number. */
    public void localValidatSerialNo(String serialNo) throws BaseException {
        if (TextUtils.isEmpty(serialNo)) {
            throw new BaseException("serial number is empty", SERIAL_NO_IS_NULL);
        }
        if (!serialNo.matches("[A-Za-z0-9]+")) {
            throw new BaseException("not a serial number", SERIAL_NO_UNRECOGNIZED);
        }
    }
}
