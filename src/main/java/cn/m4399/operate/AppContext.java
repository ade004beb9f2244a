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

    /**
     * Before the start it is the process's application, so that resource lookups in static fields work.
     */
    public static Context get() {
        if (context != null) {
            return context;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            SdkLog.warn("No application context: %s", e);
            return null;
        }
    }
}
