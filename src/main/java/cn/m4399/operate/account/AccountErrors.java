package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Toasts;

/**
 * Acts on the error codes of the account servers.
 */
public class AccountErrors {

    /** The sign-in state has expired or is unknown: the player must sign in again. */
    static final int STATE_EXPIRED = 401;

    /**
     * Tells the player when the sign-in is no longer good; other codes are left to the caller.
     */
    public static void handle(Activity activity, int code, String message) {
        if (code == STATE_EXPIRED && AppUtils.isAlive(activity)) {
            Toasts.show(message);
        }
    }
}
