/*
 * Keeps one Context in a static field for helpers that have no activity at hand; OperateCore.start
 * sets it, and get returns null before that.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The application context, set by the start.
 */
public final class AppContext {

    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static void set(Context context) {
        AppContext.context = context;
    }

    public static Context get() {
        return context;
    }
}
