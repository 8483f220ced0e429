/*
 * Wraps android.util.Log so that every call is dropped unless logging has been switched on. The
 * methods mirror the android.util.Log levels and pass their arguments through unchanged.
 */
package com.melnerel.authlib.log;

public class Log {

    /**
     * Static and off at start, so the switch applies to the whole process and nothing is logged
     * before enableLogs(true) runs.
     */
    private static boolean SHOW_LOGS = false;

    public static void enableLogs(boolean enable) {
        SHOW_LOGS = enable;
    }

    public static void d(String tag, String msg) {
        if (SHOW_LOGS) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (SHOW_LOGS) android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (SHOW_LOGS) android.util.Log.e(tag, msg, tr);
    }

    public static void e(String tag, Exception e) {
        if (SHOW_LOGS) android.util.Log.e(tag, "error", e);
    }

    public static void e(String tag, String msg) {
        if (SHOW_LOGS) android.util.Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (SHOW_LOGS) android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (SHOW_LOGS) android.util.Log.w(tag, msg);
    }
}
