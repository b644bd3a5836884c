// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.persistence.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries that drops the least recently used one past that size. The
 * second argument is not used here.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private final int maxSize;

	public LRUMap(int maxSize, Object unused) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
