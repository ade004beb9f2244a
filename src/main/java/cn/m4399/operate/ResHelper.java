package cn.m4399.operate;

/**
 * Hands on to {@link ResUtil}; strings by name, formats by id.
 */
public final class ResHelper {

    public static String getString(String name) {
        return ResUtil.getString(ResUtil.stringId(name));
    }

    public static String format(int resId, Object... args) {
        return ResUtil.format(resId, args);
    }
}
