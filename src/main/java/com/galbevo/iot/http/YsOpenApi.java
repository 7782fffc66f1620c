/*
 * Wraps three form POSTs (getting an access token, adding a device and deleting a device) to the
 * open API whose base URL comes from system property iot.ys7.url. Each method builds its request
 * up front and returns a LiveData. That LiveData enqueues the request on activation with a shared
 * OkHttpClient, parses the JSON reply into YsApiResponse and posts it. Network failures become
 * result -1 with the exception. On a parsed reply, msg is copied into message and the HTTP code
 * into statusCode, and the add and delete calls also map the text code into result.
 */
package com.galbevo.iot.http;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.galbevo.iot.http.bean.EzvizAccessTokenInfo;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class YsOpenApi {

    private static final String TAG = "YsOpenApi";

    /**
     * One client serves all three calls; it runs callbacks on its own threads, which is why
     * results go out through postValue.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient();

    // 获取token
    public static LiveData<ApiResponse<EzvizAccessTokenInfo>> getToken(String appKey, String appSecret) {

        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        String post = String.format("appKey=%s&appSecret=%s", appKey, appSecret);
        Request request = new Request.Builder()
                .url(System.getProperty("iot.ys7.url", "https://open.ys7.com") + "/api/lapp/token/get")
                .post(RequestBody.create(mediaType, post))
                .build();

        // The request is built once per method call, so every send from this LiveData posts the
        // same form.
        return new MutableLiveData<ApiResponse<EzvizAccessTokenInfo>>() {
            // Only read and set in onActive, which LiveData calls on the main thread.
            private boolean sent;

            @Override
            protected void onActive() {
                // onActive runs each time the observer count goes from zero to one; the request
                // is sent on the first only, so a screen coming back does not act on it again.
                super.onActive();
                if (sent) {
                    return;
                }
                sent = true;
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "onFailure: " + e.getMessage());
                        // A plain ApiResponse, not YsApiResponse: message stays null and there is
                        // no code.
                        ApiResponse<EzvizAccessTokenInfo> rsp = new ApiResponse<>(-1, e);
                        postValue(rsp);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        YsApiResponse<EzvizAccessTokenInfo> apiResponse;

                        try {
                            // Reading or parsing errors land in the catch as result -1; an empty
                            // body, which Gson maps to null, also ends there through the failed
                            // assignment below.
                            String rspStr = response.body().string();
                            Gson gson = new Gson();
                            apiResponse = gson.fromJson(rspStr,
                                    new TypeToken<YsApiResponse<EzvizAccessTokenInfo>>() {
                                    }.getType());
                            // The token call forces result to 0 for every parsed reply, whatever
                            // code it holds, so isSuccessful is true.
                            apiResponse.result = 0;
                        } catch (Exception e) {
                            apiResponse = new YsApiResponse<EzvizAccessTokenInfo>(-1, e);
                        }
                        // Runs on both paths; after a failure msg is null, so message becomes
                        // null.
                        apiResponse.statusCode = response.code();
                        apiResponse.message = apiResponse.msg;
                        postValue(apiResponse);
                    }
                });
            }
        };
    }

    // 添加设备
    public static LiveData<ApiResponse<Object>> addDevice(String accessToken, String deviceSerial, String validateCode) {

        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        String post = String.format("accessToken=%s&deviceSerial=%s&validateCode=%s", accessToken, deviceSerial, validateCode);
        Request request = new Request.Builder()
                .url(System.getProperty("iot.ys7.url", "https://open.ys7.com") + "/api/lapp/device/add")
                .post(RequestBody.create(mediaType, post))
                .build();

        return new MutableLiveData<ApiResponse<Object>>() {
            private boolean sent;

            @Override
            protected void onActive() {
                super.onActive();
                // sent once, like getToken
                if (sent) {
                    return;
                }
                sent = true;
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "onFailure: " + e.getMessage());
                        ApiResponse<Object> rsp = new ApiResponse<>(-1, e);
                        postValue(rsp);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        YsApiResponse<Object> apiResponse;

                        try {
                            String rspStr = response.body().string();
                            Gson gson = new Gson();
                            apiResponse = gson.fromJson(rspStr,
                                    new TypeToken<YsApiResponse<Object>>() {
                                    }.getType());
                            // Set before the code check, so a reply whose code cannot be read
                            // still counts as a success.
                            apiResponse.result = 0;
                        } catch (Exception e) {
                            apiResponse = new YsApiResponse<Object>(-1, e);
                        }
                        try {
                            // Examples: code "20017" gives result 0; "10001" gives result 10001
                            // and isSuccessful false; code "1" gives result 1, which isSuccessful
                            // accepts. A null code throws here and is caught.
                            int code = Integer.parseInt(apiResponse.code);
                            // 200 和 20017 都视为成功
                            if (code == 200 || code == 20017) {
                                apiResponse.result = 0;
                            } else {
                                apiResponse.result = Integer.parseInt(apiResponse.code);
                            }
                        } catch (Exception ignore) {
                            // code 无法解析时保留原结果
                        }
                        apiResponse.statusCode = response.code();
                        apiResponse.message = apiResponse.msg;
                        postValue(apiResponse);
                    }
                });
            }
        };
    }

    // 删除设备
    public static LiveData<ApiResponse<Object>> delDevice(String accessToken, String deviceSerial) {
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        String post = String.format("accessToken=%s&deviceSerial=%s", accessToken, deviceSerial);
        Request request = new Request.Builder()
                .url(System.getProperty("iot.ys7.url", "https://open.ys7.com") + "/api/lapp/device/delete")
                .post(RequestBody.create(mediaType, post))
                .build();

        // With no sent flag, each activation (observer count going from zero to one) sends a new
        // delete request and posts its reply.
        return new MutableLiveData<ApiResponse<Object>>() {
            @Override
            protected void onActive() {
                super.onActive();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "onFailure: " + e.getMessage());
                        ApiResponse<Object> rsp = new ApiResponse<>(-1, e);
                        postValue(rsp);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        YsApiResponse<Object> apiResponse;

                        try {
                            String rspStr = response.body().string();
                            Gson gson = new Gson();
                            apiResponse = gson.fromJson(rspStr,
                                    new TypeToken<YsApiResponse<Object>>() {
                                    }.getType());
                            apiResponse.result = 0;
                        } catch (Exception e) {
                            apiResponse = new YsApiResponse<Object>(-1, e);
                        }
                        try {
                            // Same mapping as addDevice, with 20002 instead of 20017 as the second
                            // success code; for example "20002" gives result 0.
                            int code = Integer.parseInt(apiResponse.code);
                            // 200 和 20002 都视为成功
                            if (code == 200 || code == 20002) {
                                apiResponse.result = 0;
                            } else {
                                apiResponse.result = code;
                            }
                        } catch (Exception ignore) {
                            // code 无法解析时保留原结果
                        }
                        apiResponse.statusCode = response.code();
                        apiResponse.message = apiResponse.msg;
                        postValue(apiResponse);
                    }
                });
            }
        };
    }


    /**
     * Adds the API's own code and msg fields for Gson; code arrives as text and is turned into
     * result by the add and delete methods, and msg is copied into message.
     */
    private static class YsApiResponse<T> extends ApiResponse<T> {

        @SerializedName("code")
        public String code;
        public YsApiResponse() {
        }

        /**
         * Used when reading fails, so code and msg stay null.
         */
        public YsApiResponse(int rst, Throwable e) {
            super(rst, e);
        }
        @SerializedName("msg")
        public String msg;
    }
}
