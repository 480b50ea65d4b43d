/*
 * Sends command maps to the server and hands the decoded replies to callbacks, all through one
 * shared instance. Each request merges in device and user fields from getCommonParams, turns the
 * map into JSON, deflates it with Compressor, Base64-encodes it and posts it as form field t. The
 * reply body is inflated, decoded as UTF-8 and parsed, either into a map by jsonParser or, in
 * requestNewAPI, by the handler's gsonParsing. Encoding and decoding run in AsyncTask background
 * work, and posting and callbacks run in onPostExecute. The Map-based requestApi,
 * requestApiForAuthentication and requestNewAPI check replies for a re-login signal, and some also
 * check for a forced-update signal, before reporting to the caller.
 */
package com.melrevik.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.ServerUrls;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.domains.DontalkAPIResponseBase;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.GsonHttpCompressedResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.turbomanage.httpclient.ParameterMap;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class RequestManager {
    protected static final String TAG = "RequestManager";

    public static final int RETRY_COUNT = 5;
    /**
     * Passed to setTimeout whenever the shared client is created lazily.
     */
    public static final int CONNECTION_TIME_OUT = 30000; // ms
    public static final int READ_TIME_OUT = 30000; // ms

    /**
     * Key of the sign-out reason in a reply map. Its value is cast to String and handed to
     * UserInfoManager.onSignOut when a re-login is required.
     */
    public static final String REQUSET_COMMAND_KEY_CAUSE = "cause";
    public static final String REQUSET_COMMAND_VALUE_DROPOUT = "dropout";
    public static final String REQUSET_COMMAND_VALUE_INACTIVE = "inactive";

    /**
     * Public and mutable on the singleton, so setting it changes how every later re-login reply is
     * handled in requestApi and requestNewAPI.
     */
    public Boolean needShowReloginMsg = true;    // false 이면 relogin broadcast 대신 MainMenuActivity 로 이동

    /**
     * One Gson instance, shared by request serialization, jsonParser and the authentication
     * response handler.
     */
    static Gson mGson = new Gson();
    /**
     * Created lazily by getAsyncHttpClient, or by the first request or requestNewAPI that reaches
     * onPostExecute. All three checks assign this same field, so every request shares one client.
     */
    AsyncHttpClient mAsyncClient;

    // 요청마다 자기 HttpContext : 요청들이 하나를 같이 쓰면 한 요청이 다른 요청의 (이미 놓인) 연결을 읽는다
    static class OwnContextHttpClient extends AsyncHttpClient {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // BasicHttpContext(parent) keeps attributes written during this request local to it,
            // while lookups still fall back to the client's shared context.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    }

    // basic response with map
    public interface Response {
        /**
         * The request(Context, String, Map, Response) adapter calls this only with a non-null
         * parsed map.
         */
        void onComplete(Map<String, Object> result);

        void onError(String error);

        /**
         * Neither request overload in this class calls this; they report an unavailable network
         * through onError(null), like any other failure.
         */
        void onNetworkError();
    }

    // basic response with map, without error or network error
    public interface Response2 {
        /**
         * On every path in this class, success false comes with null responseData. requestApi also
         * reports re-login and forced-update replies this way.
         */
        void onComplete(boolean success, Map<String, Object> responseData);
    }

    /////////////////////
    // singleton pattern
    private RequestManager() {

    }

    /**
     * Holder idiom: the instance is built when SingletonHolder is first loaded, that is on the
     * first inst() call, and class initialization makes that thread-safe.
     */
    public static RequestManager inst() {
        return RequestManager.SingletonHolder.single;
    }

    ////////////////////
    // 실제로 사용되는 내부 클래스 
    private static class SingletonHolder {
        static final RequestManager single = new RequestManager();
    }

    ////////////////////
    // request method 
    public AsyncHttpClient getAsyncHttpClient() {
        // Not synchronized; the request paths run the same null check in onPostExecute.
        if (mAsyncClient == null) {
            mAsyncClient = new OwnContextHttpClient();
            mAsyncClient.setTimeout(CONNECTION_TIME_OUT);
        }
        return mAsyncClient;
    }

    public String serverUrl() {
        return ServerUrls.getServerMainUrl();
    }

    public String serverUrlForAuthentication() {
        return ServerUrls.getServerAuth();
    }

    /**
     * Full endpoint for requestForAuthentication with a DontalkAPIResponse callback, because
     * requestNewAPI posts to the URL exactly as given.
     */
    public String serverUrlForAuthenticationWithPath() {
        return ServerUrls.getServerAuth() + "/app/";
    }

    ////////////////////
    // Basic interface for ParameterMap
    public void requestApi(final Context context, ParameterMap params, final Response2 func) {
        // Copies the entries into a HashMap because request adds the common fields directly into
        // the map it receives.
        Map<String, Object> copied = new HashMap<String, Object>();
        Set<String> keys = params.keySet();
        for(String key : keys) {
            copied.put(key, params.get(key));

        }
        // Unlike the Map overload, this path logs every non-null reply entry together with the
        // command name, and it does not check for re-login or forced update.
        request(context, "/app/", copied, new Response() {

            @Override
            public void onComplete(Map<String, Object> responseData) {
                if (responseData != null) {
                    try {
                        for (String key : responseData.keySet()) {
                            if (responseData.get(key) != null) {
                                String value = responseData.get(key).toString();
                                Log.d("api : key-value", String.format("%s %s : %s", copied.get("command"), key, value));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every reply that request delivers counts as success here, whatever it contains.
                if (func != null)
                    func.onComplete(true, responseData);
            }

            @Override
            public void onError(String error) {
                if (func != null)
                    func.onComplete(false, null);
            }

            @Override
            public void onNetworkError() {
                if (func != null)
                    func.onComplete(false, null);
            }
        });
    }


    public void requestApi(final Context context, Map<String, Object> params, final Response2 func) {
        // request adds the common fields into params, so the caller's map is changed.
        request(context, "/app/", params, new Response() {
            @Override
            public void onComplete(Map<String, Object> responseData) {
                // Re-login is checked before forced update, so a reply for which both checks hold
                // leads only to the sign-out branch.
                if (Global.shouldRelogin(responseData)) {
                    try {
                        // With needShowReloginMsg set, the re-login broadcast goes out before
                        // onSignOut. Otherwise the user is signed out and MainMenuActivity is
                        // brought forward with the activities above it cleared.
                        if (needShowReloginMsg) {
                            Log.e(TAG, "requestApi(), start re-login activity");
                            RequestManager.inst().sendBroadcastReLogin(context);
                            UserInfoManager.inst().onSignOut(context,
                                    (String)responseData.get(REQUSET_COMMAND_KEY_CAUSE));
                        } else {
                            UserInfoManager.inst().onSignOut(context,
                                    (String)responseData.get(REQUSET_COMMAND_KEY_CAUSE));
                            Intent intent = new Intent(context, MainMenuActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Any exception here, such as a non-String cause failing the cast, is only
                        // logged, and the caller still receives a failure below.
                        e.printStackTrace();
                    }
                    if (func != null)
                        func.onComplete(false, null);
                } else if (Global.shouldForceUpdate(responseData)) {
                    // A forced update is reported to the caller as a failure with null data.
                    RequestManager.inst().sendBroadcastForceUpdate(context);
                    if (func != null)
                        func.onComplete(false, null);
                } else {
                    if (func != null)
                        func.onComplete(true, responseData);
                }
            }

            @Override
            public void onError(String error) {
                if (func != null)
                    func.onComplete(false, null);
            }

            @Override
            public void onNetworkError() {
                if (func != null)
                    func.onComplete(false, null);
            }
        });
    }

    public void requestApiForAuthentication(final Context context, Map<String, Object> params,
                                            final Response2 func) {
        // Posts to serverUrlForAuthentication plus "/app/". Only re-login is checked here, so a
        // forced-update reply reaches the caller as success.
        requestForAuthentication(context, "/app/", params, new Response() {
            @Override
            public void onComplete(Map<String, Object> responseData) {
                if (Global.shouldRelogin(responseData)) {
                    try {
                        Log.e(TAG, "requestForAuthentication(), start re-login activity");
                        RequestManager.inst().sendBroadcastReLogin(context);
                        UserInfoManager.inst().onSignOut(context,
                                (String)responseData.get(REQUSET_COMMAND_KEY_CAUSE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (func != null)
                        func.onComplete(false, null);
                } else {
                    if (func != null)
                        func.onComplete(true, responseData);
                }
            }

            @Override
            public void onError(String error) {
                if (func != null)
                    func.onComplete(false, null);
            }

            @Override
            public void onNetworkError() {
                if (func != null)
                    func.onComplete(false, null);
            }
        });
    }

    /**
     * Generic map type that jsonParser uses for its first parse.
     */
    public static Type parseType = new TypeToken<HashMap<?, ?>>() {
    }.getType();
    /**
     * Null until jsonParser's first call picks a parsing mode. It is static, so that choice holds
     * for the whole process.
     */
    public static Boolean gsonMode;

    public static Map<String, Object> jsonParser(String content) {

        Map<String, Object> data = null;

        // The type-token parse runs on the first call and on every call while gsonMode is true.
        if ((gsonMode == null) || gsonMode) {
            data = (Map<String, Object>) mGson.fromJson(content, parseType);
        }

        // Mode detection: if the string form of the first parsed map contains "java.lang.O",
        // gsonMode becomes false, and this call and all later ones re-parse using the raw HashMap
        // class.
        if (gsonMode == null) {
            if (data.toString().indexOf("java.lang.O") >= 0) {
                gsonMode = false;
            } else {
                gsonMode = true;
            }
        }


        if (!gsonMode) {
            try {
                // If this raw-class parse throws, the exception is logged and data is returned
                // unchanged. On the first call that is the type-token result; on later calls it is
                // null.
                data = (HashMap<String, Object>) mGson.fromJson(content, new HashMap<String, Object>()
                        .getClass());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Returns at once; the outcome reaches func later, asynchronously.
     */
    public void request(final Context context, final String command, final String serverUrl,
                        final Map<String, Object> params, final Response2 func) {
        // Offline, the toast and the failure callback are posted through a Handler on the calling
        // thread. The caller therefore needs a Looper thread and never sees func called
        // synchronously.
        if (!Global.isNetworkAvailable(context)) {
            (new Handler()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT)
                            .show();
                    if (func != null)
                        func.onComplete(false, null);
                }
            });
            return;
        }

        // Adds the device and user fields into the caller's map, overwriting any same-named keys
        // such as version or certiKey.
        params.putAll(getCommonParams(context));
        String commandName = null;
        if (params.get("command") != null) {
            commandName = params.get("command").toString();
        }
        // certiKey 는 로그에 남기지 않음
        Map<String, Object> loggedParams = new HashMap<String, Object>(params);
        loggedParams.remove("certiKey");
        Log.req(TAG, loggedParams.toString());

        AsyncTask<Void, Void, RequestParams> task = new AsyncTask<Void, Void, RequestParams>() {
            @Override
            protected RequestParams doInBackground(Void... voids) {
                // Request wire format: JSON, then deflated, then Base64 with default flags, with
                // trim removing the trailing line break. The result is sent as form field t.
                String json = mGson.toJson(params);
                Compressor compressor = new Compressor();
                StringBuffer sb = new StringBuffer(Base64.encodeToString(compressor.compress(json), 0).trim());
                Looper.myLooper();
                RequestParams reqParams = new RequestParams();
                reqParams.put("t", sb.toString());
                return reqParams;
            }

            protected void onPostExecute(final RequestParams reqParams) {
                try {
                    if (mAsyncClient == null) {
                        mAsyncClient = new OwnContextHttpClient();
                        mAsyncClient.setTimeout(CONNECTION_TIME_OUT);
                    }
                    // The command string is appended to the server URL; for example, requestApi
                    // passes "/app/".
                    mAsyncClient.post(serverUrl + command, reqParams,
                            new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int arg0, Header[] arg1, byte[] data) {
                                    // An empty or missing body counts as a failure, and no
                                    // decoding is started.
                                    if (data == null || data.length == 0) {
                                        if (func != null)
                                            func.onComplete(false, null);
                                        return;
                                    }

                                    // Inflating and parsing run off the main thread, and
                                    // onPostExecute brings the result back to report it.
                                    AsyncTask<byte[], Void, Map<String, Object>> task = new AsyncTask<byte[], Void, Map<String, Object>>() {
                                        @Override
                                        protected Map<String, Object> doInBackground(byte[]... params) {
                                            byte[] byteArray = params[0];
                                            Compressor decompresser = new Compressor();
                                            try {
                                                // decompressToString returns null for data that
                                                // cannot be inflated, which leads to a null return
                                                // and a failure callback.
                                                String content = decompresser.decompressToString(byteArray);
                                                if (content != null) {
                                                    Log.req(TAG, content);

                                                    Map<String, Object> data = jsonParser(content);

                                                    return data;
                                                }
                                            }
                                            catch (Exception e) {
                                                for (StackTraceElement item : e.getStackTrace())
                                                {
                                                }
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Map<String, Object> data) {
                                            if (data != null) {
                                                if (func != null)
                                                    func.onComplete(true, data);
                                            } else {
                                                if (func != null)
                                                    func.onComplete(false, null);
                                            }
                                        }
                                    };

                                    // From Honeycomb on, execute() runs tasks one at a time, so
                                    // the thread pool executor is used to let several decodes run
                                    // in parallel.
                                    if (Utils.hasHoneycomb()) {
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                    } else {
                                        task.execute(data);
                                    }
                                }

                                @Override
                                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                    // HTTP error statuses and transport failures both land here,
                                    // and func gets null data.
                                    if (func != null)
                                        func.onComplete(false, null);
                                    arg3.printStackTrace();
                                }
                            });
                } catch (Exception e) {
                    // If building or posting the request throws, the exception is only logged, and
                    // func is not called.
                    e.printStackTrace();
                }
            }
        };
        if (Utils.hasHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public void request(final Context context, final String command,
                        final Map<String, Object> params, final Response func) {
        // Adapts the boolean callback: success goes to onComplete, and any failure goes to
        // onError(null). func must be non-null.
        request(context, command, serverUrl(), params, new Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> responseData) {
                if (success) {
                    func.onComplete(responseData);
                } else {
                    func.onError(null);
                }
            }
        });
    }

    public void requestForAuthentication(final Context context, final String command,
                                         final Map<String, Object> params, final Response func) {
        // Same adaptation, but the command is appended to the authentication server URL.
        request(context, command, serverUrlForAuthentication(), params, new Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> responseData) {
                if (success) {
                    func.onComplete(responseData);
                } else {
                    func.onError(null);
                }
            }
        });
    }

    public void requestForAuthentication(final Context context, Map<String, Object> params,
                                         final Global.ResponseWithDontalkAPIResponse callback) {
        // parsing ret
        Type mType = new TypeToken<DontalkAPIResponse>() {
        }.getType();

        // The endpoint already ends in /app/ because requestNewAPI does not append a command. The
        // handler parses replies as DontalkAPIResponse.
        requestNewAPI(context, serverUrlForAuthenticationWithPath(), params,
                new GsonHttpCompressedResponseHandler<DontalkAPIResponse>(mGson, mType) {

                    @Override
                    public void onSuccess(DontalkAPIResponse data) {
                        // The handler's own onSuccess runs first. The caller then gets true only
                        // when ret is explicitly true; a null or false ret gives false, with the
                        // parsed reply attached.
                        super.onSuccess(data);

                        if (data != null && data.ret != null && data.ret) {
                            if (callback != null)
                                callback.onResult(true, data);
                        } else {
                            if (callback != null)
                                callback.onResult(false, data);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String str) {
                        // Failures from the transport, an empty body, an offline device or a
                        // forced update all arrive here and pass null data to the callback.
                        super.onFailure(error, str);

                        if (callback != null)
                            callback.onResult(false, null);
                    }
                });
    }


    public void reqErrorReport(final Context context, String errorText, Boolean isSinglePlay) {

        // Reports sent while logged out use a single space for idx, id and idType.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("command", "errorReport");
        param.put("device", "android");
        param.put("errorText", errorText);

        if (UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin) {
            UserInfo or = UserInfoManager.inst().getMyUserInfo();
            param.put("idx", or.useridx());
            param.put("id", or.getUserAccount());
            param.put("idType", or.getIdType());
        } else {
            param.put("idx", " ");
            param.put("id", " ");
            param.put("idType", " ");
        }
        if (errorText.indexOf("com.turbomanage.httpclient.android") >= 0) {
            // errors from the http client library are not reported
            return;
        }
        // Goes through requestApi with no callback, so a re-login or forced-update reply to a
        // report still triggers sign-out or a broadcast.
        requestApi(context, param, null);
    }

    public void sendBroadcastReLogin(Context context) {
        if (context == null) return;
        // dontalk 관련 transaction 을 중단 시킴
        Intent mDontalkService = new Intent(context, DontalkService.class);
        // The service is told to disconnect before any status check, so this happens even when the
        // user is already logged out or the context is not the front activity.
        mDontalkService.setAction(DontalkService.DONTALK_INTENT_ACTION_DISCONNECT_MQTT);
        context.startService(mDontalkService);

        Log.req(TAG, "sendBroadcastReLogin()");
        if (UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogout) {
            return;
        }
        if (!DontalkService.firstActivity(context)) return;

        // 가장 앞의 activity 에서 여기로 들어오면 다시 로그인하라는 broadcast 를 보냄
        Intent intent = new Intent();
        intent.setAction(DontalkService.DONTALK_INTENT_FROM_REQUESTMANAGER_PLEASE_RELOGIN);
        Log.req(TAG, "sendBroadcastReLogin(), send broadcast");
        context.sendBroadcast(intent);
    }

    public void sendBroadcastForceUpdate(Context context) {
        if (context == null) return;
        if (!DontalkService.firstActivity(context)) return;

        // 가장 앞의 activity 에서 여기로 들어오면 강제 업데이트 broadcast 를 보냄
        Intent intent = new Intent();
        intent.setAction(DontalkService.DONTALK_INTENT_FROM_REQUESTMANAGER_FORCE_UPDATE);
        context.sendBroadcast(intent);
    }

    /**
     * Same wire format as request, but it posts to serverUrl unchanged and lets the handler parse
     * the reply through gsonParsing.
     */
    public void requestNewAPI(final Context context, final String serverUrl,
                              final Map<String, Object> params, final GsonHttpCompressedResponseHandler callback) {

        // Offline, it posts a toast and onFailure(null, null) on the calling thread's Looper.
        if (!Global.isNetworkAvailable(context)) {
            (new Handler()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT)
                            .show();
                    if (callback != null)
                        callback.onFailure(null, null);
                }
            });
            return;
        }

        params.putAll(getCommonParams(context));
        // params must contain a command entry; without one, toString throws before anything is
        // sent.
        final String command = params.get("command").toString();

        // certiKey 는 로그에 남기지 않음
        Map<String, Object> loggedParams = new HashMap<String, Object>(params);
        loggedParams.remove("certiKey");
        Log.req(TAG, loggedParams.toString());

        AsyncTask<Void, Void, RequestParams> task = new AsyncTask<Void, Void, RequestParams>() {
            @Override
            protected RequestParams doInBackground(Void... voids) {
                String json = mGson.toJson(params);
                Compressor compressor = new Compressor();
                StringBuffer sb = new StringBuffer(Base64.encodeToString(compressor.compress(json), 0).trim());
                RequestParams reqParams = new RequestParams();
                reqParams.put("t", sb.toString());
                return reqParams;
            }

            protected void onPostExecute(final RequestParams reqParams) {
                try {
                    if (mAsyncClient == null) {
                        mAsyncClient = new OwnContextHttpClient();
                        mAsyncClient.setTimeout(CONNECTION_TIME_OUT);
                    }
                    // Unlike request, no command is appended to the URL.
                    mAsyncClient.post(serverUrl, reqParams,
                            new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int arg0, Header[] arg1, final byte[] data) {
                                    if (data == null || data.length == 0) {
                                        if (callback != null)
                                            callback.onFailure(null, null);
                                        return;
                                    }

                                    AsyncTask<byte[], Void, Object> task = new AsyncTask<byte[], Void, Object>() {
                                        @Override
                                        protected Object doInBackground(byte[]... params) {
                                            byte[] byteArray = params[0];
                                            Compressor decompresser = new Compressor();
                                            try {
                                                String content = decompresser.decompressToString(byteArray);
                                                if (content != null) {
                                                    Log.req(TAG, content);

                                                    // Without a callback nothing is parsed, and the task
                                                    // yields null.
                                                    if (callback != null) {
                                                        Object response = callback.gsonParsing(content);
                                                        return response;
                                                    }

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return null;
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Object response) {
                                            if (response != null) {
                                                // Only replies that derive from
                                                // DontalkAPIResponseBase and have a non-null msg are
                                                // checked for re-login or forced update.
                                                if (response instanceof DontalkAPIResponseBase) {
                                                    DontalkAPIResponseBase base = (DontalkAPIResponseBase) response;
                                                    String msg = base.msg;
                                                    if (msg != null) {
                                                        if (Global.shouldRelogin(msg)) {
                                                            try {
                                                                // needShowReloginMsg chooses between the broadcast
                                                                // and MainMenuActivity. In both cases, sign-out with
                                                                // the reply's cause follows.
                                                                if (needShowReloginMsg) {
                                                                    Log.e(TAG, "requestApi(), start re-login activity");
                                                                    RequestManager.inst().sendBroadcastReLogin(context);
                                                                } else {
                                                                    Intent intent = new Intent(context, MainMenuActivity.class);
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    context.startActivity(intent);
                                                                }
                                                                UserInfoManager.inst().onSignOut(context,
                                                                        ((DontalkAPIResponseBase) response).cause);
                                                                // After a handled re-login, the callback gets
                                                                // neither success nor failure. If anything above
                                                                // throws, control falls through to onSuccess.
                                                                return;
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else if (Global.shouldForceUpdate(msg)) {
                                                            // A forced update becomes onFailure(null, null).
                                                            RequestManager.inst().sendBroadcastForceUpdate(context);

                                                            if (callback != null) {
                                                                callback.onFailure(null, null);
                                                            }
                                                            return;
                                                        }
                                                    }
                                                }
                                                // Every other parsed reply, including those with a
                                                // null msg or a non-base type, goes to onSuccess.
                                                if (callback != null) {
                                                    callback.onSuccess(response);
                                                }
                                            } else {
                                                if (callback != null) {
                                                    callback.onFailure(null, null);
                                                }
                                            }
                                        }
                                    };
                                    // Uses the parallel executor for the same reason as in
                                    // request.
                                    if (Utils.hasHoneycomb()) {
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                    } else {
                                        task.execute(data);
                                    }
                                }

                                @Override
                                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                    // Transport and HTTP failures pass the Throwable, while
                                    // offline and empty-body cases pass null.
                                    if (callback != null)
                                        callback.onFailure(arg3, null);
                                    arg3.printStackTrace();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (Utils.hasHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    ////////////
    // static utility methods
    public static Map<String, Object> getCommonParams(Context context) {
        // Builds a fresh map on every call, which callers then merge into their own params.
        Map<String, Object> params = new HashMap<String, Object>();

        UserInfo myUserInfo = UserInfoManager.inst().getMyUserInfo();
        if(myUserInfo != null) {
            // certiKey is left out when no user info is loaded.
            params.put("certiKey", myUserInfo.getCerti());
        }
        params.put("version", Global.getVersion(context));
        // osType is always 0 here.
        params.put("osType", 0);

        // Added for common information for multi language
        params.put("locale", Locale.getDefault().getCountry());
        params.put("language", Global.getISO3Language(context));
        params.put("country", Global.getISO3Country(context));

        // The default TimeZone ID, such as "Europe/London".
        params.put("timeZone", TimeZone.getDefault().getID());

        params.put("deviceModel", Build.MODEL);
        params.put("deviceKey", Global.getDeviceKey(context));
        // oldDeviceKey is sent only when Global returns a non-null value.
        if (Global.getOldDeviceKey(context) != null)
            params.put("oldDeviceKey", Global.getOldDeviceKey(context));

        // get device token if exist
        String deviceToken = Global.getDeviceToken();
        // deviceToken is sent only when it is non-null and non-empty.
        if (deviceToken != null && !deviceToken.isEmpty()) {
            params.put("deviceToken", deviceToken);
        }

        return params;
    }


}
