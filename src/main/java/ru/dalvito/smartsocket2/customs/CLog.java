/*
 * Static pass-throughs to android.util.Log at the verbose, info, warning and error levels,
 * forwarding the tag and message unchanged.
 */
package ru.dalvito.smartsocket2.customs;

import android.util.Log;

/**
 * Logging wrapper over android.util.Log.
 */
public final class CLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
