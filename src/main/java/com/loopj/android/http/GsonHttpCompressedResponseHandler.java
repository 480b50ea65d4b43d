/*
 * Holds a Gson instance and a target Type, turns a JSON string into T through gsonParsing (null
 * when no type is set), and provides empty success and failure hooks for subclasses.
 */
package com.loopj.android.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonHttpCompressedResponseHandler<T> {

    Gson gson;
    Type type;

    public GsonHttpCompressedResponseHandler(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    public T gsonParsing(String content){
        if (type != null) {
            return gson.fromJson(content, type);
        }
        return null;
    }

    public void onSuccess(T obj) {}

    public void onFailure(Throwable error, String content) {}
}
