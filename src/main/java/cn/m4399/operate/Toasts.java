/*
 * Shows short toasts with the application context from any thread. show(String) displays the toast
 * at once on the main thread, or posts it to the main looper from any other thread, because a
 * toast must be created on a thread with a looper.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts on the main thread, with the application context.
 */
public final class Toasts {

    public static void show(int resId) {
        // The string is resolved on the calling thread before any hand-off to the main thread.
        show(ResUtil.getString(resId));
    }

    public static void show(final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
