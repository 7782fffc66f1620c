/*
 * Turns a Retrofit call into LiveData that also supports blocking reads. The call is enqueued at
 * most once, either when the LiveData first gets an active observer (through the executor) or by
 * execute. The shared callback converts each reply into an ApiResponse and runs it through the
 * optional interceptor. It then stores the result in data and wakes blocked callers under this
 * object's monitor, and publishes it to observers unless cancel has been called. cancel stops the
 * request and wakes waiters so they fail at once.
 */
package com.galbevo.iot.http;

import android.arch.lifecycle.MutableLiveData;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveDataCall<R extends ApiResponse> extends MutableLiveData<R> {
    private final Call<R> call;
    private final ExecutorService executorService;
    /**
     * Last result, read and written only while holding this object's monitor; null until a reply
     * or failure arrives.
     */
    private R data;

    /**
     * Set by whichever of onActive or doExecute runs first, so the request is enqueued no more
     * than once.
     */
    private AtomicBoolean mIsStart = new AtomicBoolean(false);
    /**
     * Never reset once set; compareAndSet(false, false) is used as a read that succeeds only while
     * not cancelled.
     */
    private AtomicBoolean mIsCancel = new AtomicBoolean(false);
    /**
     * Taken right before enqueue; the interceptor gets the elapsed milliseconds since then.
     */
    private long mStartTime = 0L;

    private final ResponseInterceptor responseInterceptor;

    public interface ResponseInterceptor {

        /**
         * Gets every result with its elapsed time; what it returns replaces the result, except on
         * the timeout path, where the return value is ignored.
         */
        ApiResponse<?> intercept(ApiResponse<?> responseEntity, int totalTimeMill);
    }

    public LiveDataCall(Call<R> call, ExecutorService executorService, ResponseInterceptor responseInterceptor) {
        this.call = call;
        this.executorService = executorService;
        this.responseInterceptor = responseInterceptor;
    }

    @Override
    protected void onActive() {
        // A later activation, after all observers left and one returned, does not resend;
        // observers get the value LiveData already holds.
        if (!mIsStart.compareAndSet(false, true)) {
            return;
        }
        // mIsStart stays true here, so a call cancelled before starting is never sent by execute
        // either.
        if (!mIsCancel.compareAndSet(false, false)) {
            return;
        }
        if (executorService != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again because cancel may run between scheduling and this task.
                    if (mIsCancel.compareAndSet(false, false)) {
                        mStartTime = System.nanoTime();
                        call.enqueue(callback);
                    }
                }
            });
        }
    }

    public R execute(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
        try {
            // The limit is turned into milliseconds, e.g. 2 SECONDS becomes 2000.
            return doExecute(TimeUnit.MILLISECONDS.convert(timeout, unit));
        } finally {
            // Runs on every exit, including timeout and interrupt, so a waiter that gives up also
            // stops the request; this does not set mIsCancel.
            call.cancel();
        }
    }

    public R execute() throws InterruptedException {
        try {
            return doExecute(null);
        } catch (TimeoutException e) {
            // Reached when the call was cancelled before any data arrived: the null path skips the
            // wait, and its TimeoutException comes out here as an AssertionError.
            throw new AssertionError(e);
        } finally {
            call.cancel();
        }
    }

    private R doExecute(Long timeoutMills) throws TimeoutException, InterruptedException {
        // If onActive already started the call, this only waits for the same result.
        if (mIsStart.compareAndSet(false, true)) {
            if (mIsCancel.compareAndSet(false, false)) {
                mStartTime = System.nanoTime();
                call.enqueue(callback);
            }
        }

        // updateValue sets data and calls notifyAll under this same monitor, so the check and the
        // wait cannot miss a result that lands in between.
        synchronized (LiveDataCall.this) {
            if (data != null) {
                return data;
            }

            // Null waits with no limit, unless the call was cancelled: a cancelled call brings no
            // data and no later notify. Zero or less skips waiting and fails at once unless data
            // has already arrived.
            if (timeoutMills == null) {
                if (mIsCancel.compareAndSet(false, false)) {
                    wait(0);
                }
            } else if (timeoutMills > 0) {
                wait(timeoutMills);
            }

            // Reached on timeout, and also when cancel() wakes the waiter, or came first, before
            // any data. The interceptor sees result -1 and the elapsed milliseconds.
            if (data == null) {
                TimeoutException timeoutException = new TimeoutException();
                if (responseInterceptor != null) {
                    // The interceptor's return value is not used here; it only learns of the
                    // timeout.
                    responseInterceptor.intercept(ApiResponse.create(-1, timeoutException),
                            (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mStartTime));
                }
                throw timeoutException;
            }
            return data;
        }
    }

    public void cancel() {
        if (mIsCancel.compareAndSet(false, true)) {
            call.cancel();
            synchronized (LiveDataCall.this) {
                LiveDataCall.this.notifyAll();
            }
        }
    }

    /**
     * Order matters: the interceptor runs first, outside the lock, then the result is stored and
     * waiters are woken, so execute returns the intercepted value; observers are updated last.
     */
    private void updateValue(R value) {
        if (responseInterceptor != null) {
            value = (R) responseInterceptor.intercept(value,
                    (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mStartTime));
        }
        synchronized (LiveDataCall.this) {
            data = value;
            LiveDataCall.this.notifyAll();
        }
        // compareAndSet(true, true) reads as true only after cancel; blocking callers have still
        // received the value above.
        if (mIsCancel.compareAndSet(true, true)) {
            return;
        }
        if (isMainThread()) {
            setValue(value);
        } else {
            postValue(value);
        }
    }

    /**
     * A body from the converter is used as is. Otherwise the reply is rebuilt: a 500 whose error
     * text cannot be parsed gives result 500 with that text as message, while a 2xx with no body
     * keeps result 0 and takes the HTTP reason phrase as message.
     */
    private R convert(Response<R> response) {
        R body = response.body();
        // An error body is read once and parsed as a plain ApiResponse. If parsing fails, the
        // fallback below uses the text read here.
        String errorBody = null;
        if (body == null && response.errorBody() != null) {
            try {
                errorBody = response.errorBody().string();
                Gson gson = new Gson();
                body = (R) gson.fromJson(errorBody, ApiResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (body == null) {
            ApiResponse apiResponse = new ApiResponse();
            if (response.isSuccessful()) {
                apiResponse.message = response.message();
            } else if (response.errorBody() != null) {
                apiResponse.result = response.code();
                apiResponse.message = errorBody;
            }
            body = (R) apiResponse;
        }

        // Set on every path, overwriting any statusCode parsed from the body.
        body.statusCode = response.code();

        return body;
    }

    private final Callback<R> callback = new Callback<R>() {
        @Override
        public void onResponse(Call<R> call, Response<R> response) {
            // A cancelled call neither stores nor posts anything; waiters were already woken by
            // cancel.
            if (call.isCanceled()) {
                return;
            }
            updateValue(convert(response));
        }

        @Override
        public void onFailure(Call<R> call, Throwable t) {
            if (call.isCanceled()) {
                return;
            }
            // Failures become result -1 with the Throwable, so isSuccessful is false and
            // hasNetworkError is true.
            updateValue(ApiResponse.create(-1, t));
        }
    };

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
