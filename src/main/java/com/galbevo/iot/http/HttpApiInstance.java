/*
 * Holds one shared HttpApi whose base URL comes from system property iot.api.url, falling back to
 * a built-in default, with a signing interceptor attached.
 */
package com.galbevo.iot.http;

public class HttpApiInstance {
    public static final String HOST = "api.sample-iot.example";
    public static final HttpApi api = new HttpApi(System.getProperty("iot.api.url", "https://api.sample-iot.example"), new SignInterceptor("YOUR_SIGN_KEY"));
}
