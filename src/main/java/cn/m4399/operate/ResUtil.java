/*
 * Finds resource ids by name and type in the application's own package, and reads strings,
 * formatted strings and colors by id, all through AppContext.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Resource lookups by name on the application context. The other spellings (ResUtils,
 * ResourceUtil, ResourceUtils, Res, ResHelper) hand on to it.
 */
public final class ResUtil {

    private static int id(String type, String name) {
        Context context = AppContext.get();
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int stringId(String name) {
        return id("string", name);
    }

    public static int layoutId(String name) {
        return id("layout", name);
    }

    public static int viewId(String name) {
        return id("id", name);
    }

    public static int drawableId(String name) {
        return id("drawable", name);
    }

    public static int colorId(String name) {
        return id("color", name);
    }

    public static int dimenId(String name) {
        return id("dimen", name);
    }

    public static String getString(int resId) {
        return AppContext.get().getString(resId);
    }

    public static String format(int resId, Object... args) {
        // The arguments fill the string resource's format placeholders.
        return AppContext.get().getString(resId, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int resId) {
        // Resources.getColor(int) is deprecated in favor of a theme-aware overload, hence the
        // warning suppression.
        return AppContext.get().getResources().getColor(resId);
    }
}
