package cn.m4399.operate;

import java.lang.reflect.Constructor;

public final class ReflectUtil {

    /**
     * Makes an object through the class's no-argument constructor, even a non-public one.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot instantiate " + clazz, e);
        }
    }
}
