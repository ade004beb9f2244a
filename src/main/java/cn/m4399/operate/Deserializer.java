package cn.m4399.operate;

import java.lang.reflect.Type;

/**
 * Turns JSON values into an object of a type.
 */
public interface Deserializer {

    boolean supports(Class<?> clazz);

    Object deserialize(Object source, Type dstType);
}
