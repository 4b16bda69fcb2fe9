/*
 * Lazily creates one shared instance that wraps a single OkHttpClient with 5-second connect and
 * read timeouts. The blocking calls build a Request and go through execute, which returns the body
 * text only for a successful response that has a body, and always closes the response. The
 * asynchronous calls enqueue the request: postJson reports through DefaultResultCallback and post
 * through the caller's Callback. Exceptions raised while building or running a request are logged
 * under TAG, and the blocking calls then return null.
 */
package com.lanberio.paassdk.utils;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One shared OkHttpClient for the SDK's HTTP calls. Synchronous calls never throw: failures are
 * logged and give null.
 */
public class OkhttpUtils {
    private static final String TAG = "OkhttpUtils";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * volatile makes a thread that sees a non-null reference also see the fully built client,
     * which double-checked locking needs.
     */
    private static volatile OkhttpUtils instance = null;

    private OkHttpClient mClient;

    private OkhttpUtils() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The outer check skips locking once the instance exists; the inner one stops two threads that
     * both saw null from each building a client.
     */
    public static OkhttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkhttpUtils.class) {
                if (instance == null) {
                    instance = new OkhttpUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Async POST of a JSON body; the result is only logged.
     */
    public void postJson(String url, String json) {
        try {
            // A null json is sent as an empty body with the JSON media type.
            RequestBody body = RequestBody.create(JSON, json == null ? "" : json);
            Request request = new Request.Builder().url(url).post(body).build();
            // enqueue returns at once; the callback runs later on OkHttp's dispatcher thread.
            mClient.newCall(request).enqueue(new DefaultResultCallback());
        } catch (Exception e) {
            Log.e(TAG, "postJson failed: " + e.getMessage());
        }
    }

    /**
     * Blocking POST of a JSON body. Returns the body on 2xx, otherwise null.
     */
    public String postSynJson(String url, String json) {
        try {
            RequestBody body = RequestBody.create(JSON, json == null ? "" : json);
            Request request = new Request.Builder().url(url).post(body).build();
            return execute(request);
        } catch (Exception e) {
            Log.e(TAG, "postSynJson failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Async POST of a form body.
     */
    public void post(String url, FormBody body, Callback callback) {
        try {
            Request request = new Request.Builder().url(url).post(body).build();
            // The caller's callback must close the response itself; only DefaultResultCallback is
            // shown doing so.
            mClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.e(TAG, "post failed: " + e.getMessage());
        }
    }

    /**
     * Blocking GET. Returns the body on 2xx, otherwise null.
     */
    public String getSyn(String url) {
        try {
            Request request = new Request.Builder().url(url).get().build();
            return execute(request);
        } catch (Exception e) {
            Log.e(TAG, "getSyn failed: " + e.getMessage());
            return null;
        }
    }

    private String execute(Request request) throws IOException {
        // This blocks until headers arrive or a timeout hits; an IOException propagates to the
        // getSyn or postSynJson catch, which logs it and returns null.
        Response response = mClient.newCall(request).execute();
        try {
            ResponseBody body = response.body();
            // A 404 with an HTML body logs the code and gives null, the same result as a network
            // failure.
            if (!response.isSuccessful() || body == null) {
                Log.e(TAG, "request " + request.url() + " returned " + response.code());
                return null;
            }
            // string() reads the whole body before the finally block closes the response.
            return body.string();
        } finally {
            response.close();
        }
    }

    /**
     * Logs the outcome and closes the response.
     */
    public static class DefaultResultCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "request " + call.request().url() + " failed: " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Closing in finally releases the connection even if logging throws.
            try {
                Log.i(TAG, "request " + call.request().url() + " returned " + response.code());
            } finally {
                response.close();
            }
        }
    }
}
