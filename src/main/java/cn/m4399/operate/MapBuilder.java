/*
 * Collects entries through chained puts into a private HashMap, which is read back only through
 * getOrDefault.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * A map filled by chained puts.
 */
public class MapBuilder<K, V> {

    private final Map<K, V> map = new HashMap<>();

    public MapBuilder<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    public V getOrDefault(K key, V defaultValue) {
        // containsKey decides, so a key put with a null value returns null rather than the
        // default.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
}
