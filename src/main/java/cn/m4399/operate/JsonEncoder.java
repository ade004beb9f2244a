/*
 * Turns an object graph into plain JSON-ready values, the reverse of JsonDecoder. Null and scalars
 * pass through, maps and iterables are rebuilt with encoded contents, and any other object goes to
 * ReflectiveSerializer.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an object into JSON-able values: maps, lists, strings, numbers and booleans.
 */
public final class JsonEncoder {

    public static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through String.valueOf, so an Integer key 5 becomes "5".
                map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(encode(item));
            }
            return list;
        }
        // Arrays are not Iterable, so they land here with other objects.
        return new ReflectiveSerializer().serialize(value);
    }
}
