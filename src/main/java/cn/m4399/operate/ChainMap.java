package cn.m4399.operate;

import java.util.HashMap;

/**
 * A HashMap filled by chained calls of {@link #with}.
 */
public class ChainMap<K, V> extends HashMap<K, V> {

    public ChainMap<K, V> with(K key, V value) {
        put(key, value);
        return this;
    }
}
