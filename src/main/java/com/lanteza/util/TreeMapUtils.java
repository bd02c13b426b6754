/*
 * Builds a detached TreeMap copy of a key range with chosen inclusive or exclusive ends, and finds
 * the smallest key at or above a given key, both through the source map's subMap and tailMap
 * views.
 */
package com.lanteza.util;

import java.util.SortedMap;
import java.util.TreeMap;

public class TreeMapUtils
{
    public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
    {
        TreeMap<K, V> copy = new TreeMap<>();
        // subMap(from, to) includes fromKey and excludes toKey, so the flags below adjust each
        // end; for keys 1..5, from 2 exclusive to 4 inclusive gives 2,3, then 2 is removed and 4
        // added, leaving 3,4.
        copy.putAll(map.subMap(fromKey, toKey));

        if (!fromInclusive && copy.containsKey(fromKey))
            copy.remove(fromKey);

        if (toInclusive)
        {
            // get cannot tell a key mapped to null from an absent one, so such a key is left out.
            V val = map.get(toKey);
            if (val != null)
                copy.put(toKey, val);
        }
        return copy;
    }

    public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
    {
        SortedMap<K, V> tailMap = map.tailMap(key);
        // Returns null when no key is at or above the given key.
        if (tailMap.isEmpty()) return null;
        return tailMap.firstKey();
    }

}
