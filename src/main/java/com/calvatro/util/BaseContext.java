/*
 * Key/value context; a key may hold a null value. The typed get converts the value with
 * ValueUtils.
 */
package com.calvatro.util;

import com.calvatro.util.value.ValueUtils;

import java.util.HashMap;
import java.util.Map;

public class BaseContext<K, V> {

    protected Map<K, V> ctxMap = new HashMap<>();

    public V get(K key) {
        return ctxMap.get(key);
    }

    public void set(K key, V value) {
        ctxMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(K key, Class<T> type) {
        return (T) ValueUtils.convert(this.get(key), type);
    }
}
