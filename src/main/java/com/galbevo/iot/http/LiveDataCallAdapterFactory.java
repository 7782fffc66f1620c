/*
 * Retrofit call-adapter factory that lets service methods return LiveDataCall. Each adapted call
 * shares this factory's executor, which only enqueues calls on activation. It also shares the
 * factory's interceptor, which is wrapped so that its exceptions are logged and the original
 * result passes on.
 */
package com.galbevo.iot.http;

import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

public class LiveDataCallAdapterFactory extends CallAdapter.Factory {
    /**
     * With an unbounded queue the pool stays at its single core thread, so start tasks run one
     * after another; each task only enqueues a call. Threads are non-daemon and named from the
     * given text.
     */
    private final ExecutorService executorService =
            new ThreadPoolExecutor(1, 4, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), Util.threadFactory("HttpCall Dispatcher", false));

    private final LiveDataCall.ResponseInterceptor responseInterceptor;

    public LiveDataCallAdapterFactory() {
        this(null);
    }

    public LiveDataCallAdapterFactory(final LiveDataCall.ResponseInterceptor interceptor) {
        if (interceptor != null) {
            this.responseInterceptor = new LiveDataCall.ResponseInterceptor() {
                @Override
                public ApiResponse<?> intercept(ApiResponse<?> responseEntity, int totalTimeMill) {
                    // Any Throwable from the given interceptor is logged and the result passes
                    // through unchanged, so a throwing interceptor cannot stop delivery or leave a
                    // blocked execute without data.
                    try {
                        return interceptor.intercept(responseEntity, totalTimeMill);
                    } catch (Throwable t) {
                        Log.e("AiBeeCall", "ResponseInterceptor exception", t);
                        return responseEntity;
                    }
                }
            };
        } else {
            this.responseInterceptor = null;
        }
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        Class rawType = getRawType(returnType);
        // Returns null, which lets Retrofit try other factories, unless the declared return type
        // is LiveDataCall or one of its supertypes.
        if (!rawType.isAssignableFrom(LiveDataCall.class)) {
            return null;
        }

        // The return type must carry a type argument, and that argument must be ApiResponse or a
        // subclass; it becomes the body type passed to the converter.
        Type observableType = getParameterUpperBound(0, (ParameterizedType) returnType);
        if (!ApiResponse.class.isAssignableFrom(getRawType(observableType))) {
            throw new IllegalArgumentException("type must be a resource");
        }

        return new LiveDataCallAdapter<>(observableType);
    }

    /**
     * Inner class, so each adapter reaches the factory's executor and interceptor.
     */
    public class LiveDataCallAdapter<R extends ApiResponse> implements CallAdapter<R, LiveDataCall<R>> {
        private final Type responseType;

        public LiveDataCallAdapter(Type responseType) {
            this.responseType = responseType;
        }

        @Override
        public Type responseType() {
            return responseType;
        }

        @Override
        public LiveDataCall<R> adapt(Call<R> call) {
            return new LiveDataCall<>(call, executorService, responseInterceptor);
        }
    }
}
