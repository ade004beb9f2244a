/*
 * Forwards id lookups for strings, views, layouts, dimens and drawables, plus string reads and
 * formatting, to ResUtil. Its method names carry a get prefix, so they still read clearly when
 * imported statically.
 */
package cn.m4399.operate;

/**
 * Hands on to {@link ResUtil}; its callers import the members statically.
 */
public final class ResourceUtils {

    public static int getStringId(String name) {
        return ResUtil.stringId(name);
    }

    public static int getViewId(String name) {
        return ResUtil.viewId(name);
    }

    public static int getLayoutId(String name) {
        return ResUtil.layoutId(name);
    }

    public static int getDimenId(String name) {
        return ResUtil.dimenId(name);
    }

    public static int getDrawableId(String name) {
        return ResUtil.drawableId(name);
    }

    public static String getString(int resId) {
        return ResUtil.getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return ResUtil.format(resId, args);
    }
}
