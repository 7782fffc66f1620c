package com.videogo.exception;

/**
 * Stand-in for the camera cloud SDK's exception (com.videogo.exception.BaseException): a message
 * and the SDK's numeric error code, also reachable through getObject().errorCode.
 */
public class BaseException extends Exception {

    private final ErrorInfo errorInfo = new ErrorInfo();

    public BaseException(String message, int errorCode) {
        super(message);
        errorInfo.errorCode = errorCode;
        errorInfo.description = message;
    }

    public int getErrorCode() {
        return errorInfo.errorCode;
    }

    public ErrorInfo getObject() {
        return errorInfo;
    }
}
