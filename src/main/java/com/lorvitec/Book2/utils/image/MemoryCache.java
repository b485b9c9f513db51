/*
 * Maps keys to soft references, so the garbage collector can reclaim cached objects under memory
 * pressure. get returns null both for unknown keys and for references already cleared.
 */
package com.lorvitec.Book2.utils.image;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class MemoryCache {

	private Hashtable<String, SoftReference> map = null;
	private ReferenceQueue queue = null;

	public MemoryCache() {
		map = new Hashtable<String, SoftReference>();
		queue = new ReferenceQueue();
	}

	public Object get(String key) {
		if (map.containsKey(key)) {
			return map.get(key).get();
		} else {
			return null;
		}
	}

	public boolean put(String key, Object bitmap) {
		// An existing key keeps its current entry, even if its reference was cleared, and put
		// returns false.
		if (map.containsKey(key)) {
			return false;
		} else {
			SoftReference<Object> value = new SoftReference<Object>(bitmap,
					queue);
			map.put(key, value);

			return true;
		}
	}
}
