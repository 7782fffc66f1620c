package com.videogo.exception;

/**
 * Stand-in for the error details the camera cloud SDK attaches to a BaseException.
 */
public class ErrorInfo {
    public int errorCode;
    public String description;
}
