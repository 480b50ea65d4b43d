/*
 * Stands in for android.util.Log inside this package with static methods whose bodies are all
 * empty, so every call writes nothing. That includes rf, which forwards to the equally empty e.
 * The boolean flags are false constants, and none of the shown methods reads them.
 */
package com.melrevik.dontalk2;

public class Log {
    final static boolean LOG_REQ = false;
    final static boolean LOG_D = false;
    final static boolean LOG_E = false;
    final static boolean LOG_I = false;
    final static boolean LOG_V = false;
    final static boolean LOG_W = false;
    final static boolean LOG_FILE = false;
    final static boolean LOG_DB = false;
    final static boolean LOG_POST = false;				
    final static boolean LOG_MQTT = false;
    final static boolean LOG_REQ_TIME_FILE = false;

    public static void d(String tag, String msg) {
    }
    
    public static void v(String tag, String msg) {
    }
    
    public static void w(String tag, String msg) {
    }
    
    public static void w(String tag, String msg, Throwable tr) {
    }
    
    public static void e(String tag, String msg) {
    }
    
    public static void e(String tag, String msg, Throwable tr) {
    }
    
    public static void i(String tag, String msg) {
    }
    
    public static void post(String tag, String msg) {
    }    
    
    public static void mqtt(String tag, String msg) {
    }
    
    public static void db(String tag, String msg) {
    }
    
    public static void req(String tag, String msg) {
    }
    
    public static void f(String tag, String msg) {
    }
    
    /**
     * Forwards to e, whose body is empty, so this call has no effect either.
     */
    public static void rf(String tag, String msg) {
        e(tag, msg);
    }
}
