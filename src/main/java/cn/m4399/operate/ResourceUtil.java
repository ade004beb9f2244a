/*
 * Forwards layout, view, string and color id lookups, and string and color reads, to ResUtil under
 * this class's names.
 */
package cn.m4399.operate;

/**
 * Hands on to {@link ResUtil}.
 */
public final class ResourceUtil {

    public static int layoutId(String name) {
        return ResUtil.layoutId(name);
    }

    public static int viewId(String name) {
        return ResUtil.viewId(name);
    }

    public static int stringId(String name) {
        return ResUtil.stringId(name);
    }

    public static int colorId(String name) {
        return ResUtil.colorId(name);
    }

    public static String getString(int resId) {
        return ResUtil.getString(resId);
    }

    public static int getColor(int resId) {
        return ResUtil.getColor(resId);
    }
}
