// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.StructureModifier: reads a packet's fields.
package com.comphenix.protocol.reflect;

import java.util.List;

public class StructureModifier<T> {
    private final List<T> values;

    public StructureModifier(List<T> values) { this.values = values; }

    public T read(int index) { return values.get(index); }
}
