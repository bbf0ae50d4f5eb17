/*
 * Thin static wrappers that pass each tag, message and optional throwable straight to
 * android.util.Log at the matching level.
 */
package cn.evledex.pns.sdk.util;

import android.util.Log;

/**
 * SDK日志
 */
public class PNSLoger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
