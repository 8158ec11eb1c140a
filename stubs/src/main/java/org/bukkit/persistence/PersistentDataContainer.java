// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer: typed values under plugin keys.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    /**
     * Wrong-typed values give null; Paper throws IllegalArgumentException.
     */
    public <C> C get(NamespacedKey key, PersistentDataType<C> type) { return type.cast(values.get(key)); }
    public <C> void set(NamespacedKey key, PersistentDataType<C> type, C value) { values.put(key, value); }
}
