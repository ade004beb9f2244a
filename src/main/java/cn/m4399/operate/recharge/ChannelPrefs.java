/*
 * Keeps the last chosen pay channel id in a private preferences file; getDefault returns the
 * fallback when nothing was saved.
 */
package cn.m4399.operate.recharge;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.AppContext;

/**
 * The pay channel the player chose last.
 */
public class ChannelPrefs {
    private static final String PREFS = "m4399_pay";
    private static final String KEY_CHANNEL = "channel";

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String getDefault(String fallback) {
        return prefs().getString(KEY_CHANNEL, fallback);
    }

    public static void save(String channelId) {
        // apply writes to disk in the background; later reads already see the new value.
        prefs().edit().putString(KEY_CHANNEL, channelId).apply();
    }
}
