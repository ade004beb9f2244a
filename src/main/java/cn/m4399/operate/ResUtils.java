/*
 * Forwards string id lookup, string reads and formatting to ResUtil under this class's names.
 */
package cn.m4399.operate;

/**
 * Hands on to {@link ResUtil}.
 */
public final class ResUtils {

    public static int stringId(String name) {
        return ResUtil.stringId(name);
    }

    public static String getString(int resId) {
        return ResUtil.getString(resId);
    }

    public static String format(int resId, Object... args) {
        return ResUtil.format(resId, args);
    }
}
