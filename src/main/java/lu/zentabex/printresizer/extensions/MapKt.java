/*
 * Map helpers that lock on the map instance itself, so they exclude each other and any other code
 * synchronizing on that same map.
 */
package lu.zentabex.printresizer.extensions;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Map;

public final class MapKt {
    /**
     * Looks up the key and, on a null result, calls provide once and stores what it returns.
     * Everything happens under a single lock, so synchronized callers share one computed value.
     */
    public static final <K, V> V getOrPutSync(Map<K, V> map, K key, Function1<? super K, ? extends V> provide) {
        V value;
        Intrinsics.checkNotNullParameter(map, "<this>");
        Intrinsics.checkNotNullParameter(provide, "provide");
        synchronized (map) {
            value = map.get(key);
            if (value == null) {
                value = provide.invoke(key);
                map.put(key, value);
            }
            // A null from provide is put into the map before this check throws
            // NullPointerException.
            Intrinsics.checkNotNull(value);
        }
        return value;
    }

    public static final <K, V> void removeMatching(Map<K, V> map, Function2<? super K, ? super V, Boolean> predicate) {
        Intrinsics.checkNotNullParameter(map, "<this>");
        Intrinsics.checkNotNullParameter(predicate, "predicate");
        synchronized (map) {
            Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<K, V> entry = iterator.next();
                if (predicate.invoke(entry.getKey(), entry.getValue()).booleanValue()) {
                    // Removing through the iterator lets entries be deleted during the walk
                    // without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }
}
