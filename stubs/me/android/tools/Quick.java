// Stand-in for the me.android.tools helper library: quick collection builders.
package me.android.tools;

import java.util.LinkedHashMap;
import java.util.Map;

public class Quick {
    /** A mutable map of alternating keys and values, in the given order. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> map(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put((K) keyValues[i], (V) keyValues[i + 1]);
        return map;
    }
}
