/*
 * Writes the SDK's log lines under one tag at four levels. Each level formats its message the same
 * way before handing it to android.util.Log.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * The SDK's log, tag "m4399.operate". A message with arguments is a String.format pattern.
 */
public final class SdkLog {

    public static final String TAG = "m4399.operate";

    public static void debug(String format, Object... args) {
        Log.d(TAG, text(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, text(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, text(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, text(format, args));
    }

    private static String text(String format, Object... args) {
        // With no arguments the text is logged as given, so a lone "100%" is not read as a format
        // pattern and a null message logs as "null".
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
