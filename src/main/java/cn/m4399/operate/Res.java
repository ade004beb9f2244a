/*
 * Forwards resource lookups by name, and string, format and color reads by id, to ResUtil under
 * this class's own method names.
 */
package cn.m4399.operate;

/**
 * Hands on to {@link ResUtil}.
 */
public final class Res {

    public static int getStringId(String name) {
        return ResUtil.stringId(name);
    }

    /**
     * A layout id.
     */
    public static int getResId(String name) {
        // Layout type, so the name is looked up among the layout resources.
        return ResUtil.layoutId(name);
    }

    /**
     * A view id.
     */
    public static int getId(String name) {
        // Looks the name up among the id type, the ids given to views in layouts.
        return ResUtil.viewId(name);
    }

    public static int getColorId(String name) {
        return ResUtil.colorId(name);
    }

    public static int getColor(int resId) {
        return ResUtil.getColor(resId);
    }

    public static int getDrawableId(String name) {
        return ResUtil.drawableId(name);
    }

    public static String getString(int resId) {
        return ResUtil.getString(resId);
    }

    public static String format(int resId, Object... args) {
        return ResUtil.format(resId, args);
    }
}
