/*
 * An immutable key and value, such as a mask name and its compiled Pattern; toString prints
 * key=value.
 */
package com.ai.aif.log4x.config;

public class Property<K, V> {
    private final K key;
    private final V value;

    public Property(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
