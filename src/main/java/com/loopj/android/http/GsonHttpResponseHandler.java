/*
 * Adapts the byte-array callbacks of AsyncHttpResponseHandler into typed Gson callbacks. A
 * successful body is parsed into T and passed to onSuccess(T). Parse exceptions and HTTP failures
 * both reach onFailure(Throwable, String) along with the body text.
 */
package com.loopj.android.http;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

public class GsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {
    private static final String TAG = "GsonHttpResponseHandler";

    Class<T> classOfT;
    Gson gson;
    Type type;

    public GsonHttpResponseHandler(Gson gson, Class<T> classOfT) {
        this.gson = gson;
        this.classOfT = classOfT;
    }

    public GsonHttpResponseHandler(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    /**
     * Final and empty, so subclasses cannot hook the start event; onFinish below is locked the
     * same way.
     */
    @Override
    public final void onStart() {

    }

    public void onSuccess(T obj) {
    }

    public void onFailure(Throwable error, String content) {
    }

    @Override
    public final void onFinish() {

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        // Decoded with the platform default charset before parsing.
        String content = new String(response);
        try {
            // Each constructor sets only one of classOfT or type, and classOfT takes precedence
            // when it is set.
            if (classOfT != null) { // object
                onSuccess(gson.fromJson(content, classOfT));
            } else {
                onSuccess(gson.fromJson(content, type));
            }
        } catch (Exception e) {
            onFailure(e, content);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // The content string is null when the failure carried no body.
        onFailure(e, errorResponse != null ? new String(errorResponse) : null);

    }

}
