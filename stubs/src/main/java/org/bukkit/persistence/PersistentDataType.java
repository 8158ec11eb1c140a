// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the type of a stored value.
package org.bukkit.persistence;

public final class PersistentDataType<C> {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) { this.type = type; }

    C cast(Object value) { return type.isInstance(value) ? type.cast(value) : null; }
}
