package ru.evsatix.kiosk.utils;

/**
 * Static facade over android.util.Log. A null message is logged as "null" instead of throwing,
 * and String.format is applied only when arguments are given, so a message holding '%' (a file
 * name, say) is logged as is when no arguments follow it.
 */
public class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Object... args) {
        android.util.Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    public static void v(String tag, String msg, Object... args) {
        android.util.Log.v(tag, format(msg, args));
    }

    /**
     * A bad format string is not fatal: the message is then logged unformatted.
     */
    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }
}
