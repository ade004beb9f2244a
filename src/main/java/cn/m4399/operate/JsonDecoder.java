/*
 * Converts parsed JSON values to a requested reflect Type, recursing through containers. A
 * parameterized type decodes collection items with its first type argument and map values with its
 * second; a JsonMap asked as a class becomes an object through ReflectiveSerializer; a Number
 * narrows to the numeric class asked for. Values that already fit, and any pair no rule covers,
 * including null, come back unchanged.
 */
package cn.m4399.operate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shaded.json.core.JsonMap;

/**
 * Turns JSON values (JsonMaps, lists, strings, numbers, booleans) into a target type,
 * objects through {@link ReflectiveSerializer} and generic lists and maps item by item.
 */
public final class JsonDecoder {

    public static Object decode(Object value, Type type) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (value instanceof Collection) {
                List<Object> items = new ArrayList<>();
                for (Object item : (Collection<?>) value) {
                    // args[0] is the element type: for List<Integer>, each Number item is turned
                    // into an Integer.
                    items.add(decode(item, args[0]));
                }
                return items;
            }
            if (value instanceof Map) {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys stay as they are and only values use args[1]; LinkedHashMap keeps the
                    // source's entry order.
                    map.put(entry.getKey(), decode(entry.getValue(), args[1]));
                }
                return map;
            }
            return value;
        }
        // A Type that is not a Class passes through, as does a value already of the class, for
        // example a String asked as String.
        if (!(type instanceof Class) || ((Class<?>) type).isInstance(value)) {
            return value;
        }
        Class<?> clazz = (Class<?>) type;
        if (value instanceof JsonMap) {
            return new ReflectiveSerializer().deserialize(value, clazz);
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            // Narrowing goes through Number, so 3.7 asked as int gives 3.
            if (clazz == int.class || clazz == Integer.class) {
                return n.intValue();
            } else if (clazz == long.class || clazz == Long.class) {
                return n.longValue();
            } else if (clazz == double.class || clazz == Double.class) {
                return n.doubleValue();
            } else if (clazz == float.class || clazz == Float.class) {
                return n.floatValue();
            }
        }
        // A Number asked as short, a String asked as int, or null end here unconverted.
        return value;
    }
}
