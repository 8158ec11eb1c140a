// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: a packet and its int fields.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

import java.util.List;

public class PacketContainer {
    private final PacketType type;
    private final List<Integer> integers;

    public PacketContainer(PacketType type, List<Integer> integers) {
        this.type = type;
        this.integers = integers;
    }

    public PacketType getType() { return type; }
    public StructureModifier<Integer> getIntegers() { return new StructureModifier<>(integers); }
}
