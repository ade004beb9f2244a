package cn.m4399.operate;

/**
 * Turns an object into JSON-able values.
 */
public interface Serializer {

    boolean supports(Class<?> clazz);

    Object serialize(Object source);
}
