/*
 * OkHttp interceptor that signs each request and reacts to HTTP 401. It makes sure a timestamp
 * header exists, hashes timestamp, device secret, uid and token with SHA-1 into corx-sign, and
 * adds token and client-type headers. uid and token come from the setters and apply to every later
 * request. A 401 clears the user session and sends the app to the login screen.
 */
package com.galbevo.iot.http;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galbevo.iot.IotApplication;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.ux.LoginActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class SignInterceptor implements Interceptor {

    private String token;
    private String uid;
    private String deviceSecret;

    public SignInterceptor(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originRequest = chain.request();
        Request.Builder newRequest = originRequest.newBuilder();

        // A timestamp the caller set is reused so the header and the signed text match; otherwise
        // the current Unix time in seconds is added.
        String timestamp = originRequest.header("timestamp");
        if (timestamp == null) {
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            newRequest.addHeader("timestamp", timestamp);
        }
        // Parts are joined with no separators and empty ones are skipped: with uid "42" and no
        // token, the signed text is the timestamp, then the secret, then "42".
        Buffer requestBuffer = new Buffer();
        requestBuffer.writeUtf8(timestamp);

        if (!TextUtils.isEmpty(deviceSecret)) {
            requestBuffer.writeUtf8(deviceSecret);
        }

        if (!TextUtils.isEmpty(uid)) {
            requestBuffer.writeUtf8(uid);
        }

        if (!TextUtils.isEmpty(token)) {
            requestBuffer.writeUtf8(token);
            // The token header goes out only when a token is set, matching its presence in the
            // signed text.
            newRequest.addHeader("corx-token", token);
        }

        newRequest.addHeader("corx-sign", requestBuffer.sha1().hex());
        newRequest.addHeader("corx-client-type", "Android");

        Response response = chain.proceed(newRequest.build());
        // The session is cleared on the network thread before the response goes back; the caller
        // still receives the 401 response.
        if (response.code() == 401) {
            UserSession.getInstance().cleanSession();
            // 在主线程提示并跳转到登录页
            new Handler(Looper.getMainLooper()).post(() -> {
                Context applicationContext = IotApplication.getApplication();
                Toast.makeText(applicationContext, "您的登录信息无效，请重新登录！", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(applicationContext, LoginActivity.class);
                // CLEAR_TASK with NEW_TASK drops the screens behind the login page; NEW_TASK is
                // needed because the activity is started from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(intent);
            });
        }
        return response;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
