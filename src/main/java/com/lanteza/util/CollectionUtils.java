/*
 * Null-tolerant collection and map helpers: null counts as empty with size 0.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		// Returns the greatest key not above the given one; it returns null when there is none or
		// when the map or key is null, instead of throwing.
		return map == null || key == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
