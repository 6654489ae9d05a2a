package com.britelix;

/**
 * A single key and value pair, filled through its setters.
 */
public class MapEntry<K, V> {
	/**
	 * Both fields stay null until their setters are called.
	 */
	private K key;
	private V value;

	public MapEntry() {
	}

	public void setKey(K key) {
		this.key = key;
	}

	public void setValue(V value) {
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
