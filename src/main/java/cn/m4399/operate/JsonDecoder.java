package cn.m4399.operate;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shaded.json.core.JsonMap;

/**
 * Turns JSON values (JsonMaps, lists, strings, numbers, booleans) into a target type,
 * objects through {@link ReflectiveSerializer} and generic lists and maps item by item.
 */
public final class JsonDecoder {

    public static Object decode(Object value, Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            Type[] args = generic.getActualTypeArguments();
            if (value instanceof Collection && Collection.class.isAssignableFrom(raw)) {
                Collection<Object> items = Set.class.isAssignableFrom(raw)
                        ? new LinkedHashSet<>() : new ArrayList<>();
                for (Object item : (Collection<?>) value) {
                    items.add(decode(item, args[0]));
                }
                return items;
            }
            if (value instanceof Map && Map.class.isAssignableFrom(raw)) {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(entry.getKey(), decode(entry.getValue(), args[1]));
                }
                return map;
            }
            return decode(value, raw);
        }
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> clazz = (Class<?>) type;
        if (value == null) {
            if (!clazz.isPrimitive()) {
                return null;
            }
            if (clazz == char.class) {
                return '\0';
            }
            value = clazz == boolean.class ? Boolean.FALSE : (Object) 0;
        }
        if (clazz == String.class) {
            return String.valueOf(value);
        }
        if (clazz == boolean.class || clazz == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
        }
        if (clazz == char.class || clazz == Character.class) {
            String text = String.valueOf(value);
            return text.isEmpty() ? '\0' : text.charAt(0);
        }
        if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) {
            return number(value instanceof Number ? (Number) value : new BigDecimal(String.valueOf(value)), clazz);
        }
        if (clazz.isEnum()) {
            return enumOf(clazz, String.valueOf(value));
        }
        if (clazz.isArray() && value instanceof List) {
            List<?> list = (List<?>) value;
            Object array = Array.newInstance(clazz.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, decode(list.get(i), clazz.getComponentType()));
            }
            return array;
        }
        if (value instanceof JsonMap && !clazz.isInstance(value)) {
            return new ReflectiveSerializer().deserialize(value, clazz);
        }
        if (clazz.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException("Cannot decode " + value.getClass().getName() + " to " + clazz.getName());
    }

    private static Object number(Number n, Class<?> clazz) {
        if (clazz == int.class || clazz == Integer.class) {
            return n.intValue();
        } else if (clazz == long.class || clazz == Long.class) {
            return n.longValue();
        } else if (clazz == double.class || clazz == Double.class) {
            return n.doubleValue();
        } else if (clazz == float.class || clazz == Float.class) {
            return n.floatValue();
        } else if (clazz == short.class || clazz == Short.class) {
            return n.shortValue();
        } else if (clazz == byte.class || clazz == Byte.class) {
            return n.byteValue();
        } else if (clazz == BigDecimal.class) {
            return new BigDecimal(n.toString());
        }
        return n;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumOf(Class<?> clazz, String name) {
        return Enum.valueOf((Class<? extends Enum>) clazz, name);
    }
}
