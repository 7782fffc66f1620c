/*
 * Request body that carries the phone number for an SMS code.
 */
package com.galbevo.iot.http.bean;

public class SmsCodeRequest {
    /**
     * 电话号码
     */
    public String mobile;
}
