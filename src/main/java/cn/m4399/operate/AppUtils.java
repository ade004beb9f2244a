/*
 * Static checks and launches built on the Context held by AppContext, so each one that reads it
 * needs the start to have run first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AppUtils {

    /**
     * The package of the game center app (the game box).
     */
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    /**
     * False for a null, finishing or destroyed activity, so UI work on a closing page can be
     * skipped.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean canResolve(Intent intent) {
        return intent.resolveActivity(AppContext.get().getPackageManager()) != null;
    }

    public static boolean isInstalled() {
        return isInstalled(GAME_BOX_PACKAGE);
    }

    static boolean isInstalled(String packageName) {
        try {
            // The returned info is unused; only whether getPackageInfo throws
            // NameNotFoundException matters, and that exception is the not-installed answer.
            AppContext.get().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        // A null active network, as when no network is up, counts as unavailable, as does one not
        // yet connected.
        NetworkInfo info = ((ConnectivityManager) AppContext.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SdkLog.warn("No activity for %s", intent);
        }
    }
}
