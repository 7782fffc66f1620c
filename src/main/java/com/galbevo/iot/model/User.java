/*
 * User account fields, from ID and phone to password, SMS code, nickname and the token returned
 * after login.
 */
package com.galbevo.iot.model;

public class User {
    /**
     * 用户ID
     */
    public int uid;
    /**
     * 用户手机号码
     */
    public String tel;
    /**
     * 密码
     */
    public String password;
    /**
     * 短信验证码
     */
    public String smsCode;

    /**
     * 昵称
     */
    public String name;
    /**
     * 登录后返回的Token
     */
    public String token;
}
