/*
 * Holds one server reply: Gson fills result, message and data from the JSON keys of the same
 * names, and the calling code adds the HTTP status and any network error.
 */
package com.galbevo.iot.http;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {
    @SerializedName("result")
    public int result;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public T data;

    public String rawData;

    public int statusCode;

    public Throwable networkError;

    public boolean isSuccessful() {
        // Both 0 and 1 pass, so a new instance whose result was never set also counts as
        // successful.
        return result == 1 || result == 0;
    }

    public boolean isHttpSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean hasNetworkError() {
        return networkError != null;
    }

    public ApiResponse() {
    }

    public ApiResponse(int rst, Throwable e) {
        result = rst;
        networkError = e;
    }

    /**
     * Unchecked cast: the object is always a plain ApiResponse, so R has to be a type it can be
     * assigned to.
     */
    public static <R extends ApiResponse> R create(int rst, Throwable e) {
        return (R) new ApiResponse(rst, e);
    }
}
