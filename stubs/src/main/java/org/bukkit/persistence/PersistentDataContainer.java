// Stand-in for the Paper API: typed values by key; arrays and nested containers are copied in and out.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {

    public interface AdapterContext {
        PersistentDataContainer newPersistentDataContainer();
    }

    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is ignored and the value kept as given; Paper converts it through the type and
        // rejects a null value.
        values.put(key, copy(value));
    }

    /** Null when the key is missing or holds another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // Paper throws instead when the stored value does not fit the type.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(copy(value)) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C value = get(key, type);
        return value == null ? fallback : value;
    }

    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public AdapterContext getAdapterContext() {
        return PersistentDataContainer::new;
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        values.forEach((key, value) -> copy.values.put(key, copy(value)));
        return copy;
    }

    private static Object copy(Object value) {
        if (value instanceof byte[] bytes) return bytes.clone();
        if (value instanceof int[] ints) return ints.clone();
        if (value instanceof PersistentDataContainer container) return container.copy();
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && values.keySet().equals(that.values.keySet())
                && values.keySet().stream().allMatch(key -> Objects.deepEquals(values.get(key), that.values.get(key)));
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
