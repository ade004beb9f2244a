package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a page of the game center app through its router activity.
 */
public class GameCenterRouter {

    static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";

    private int gid;
    private int code;
    private String extra;

    /** Whether an installed activity answers the action. */
    public static boolean isSupported(String action) {
        return AppUtils.canResolve(new Intent(action));
    }

    public GameCenterRouter setup(int gid, int code, String extra) {
        this.gid = gid;
        this.code = code;
        this.extra = extra;
        return this;
    }

    public void route(Activity activity) {
        Intent intent = new Intent(ACTION_ROUTER)
                .putExtra("gid", gid)
                .putExtra("code", code)
                .putExtra("extra", extra);
        AppUtils.startActivity(activity, intent);
    }
}
