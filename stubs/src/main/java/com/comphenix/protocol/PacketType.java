// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the client packets the plugin listens to.
package com.comphenix.protocol;

public final class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    public String name() { return name; }

    public static PacketType fromName(String name) throws ReflectiveOperationException {
        return (PacketType) Play.Client.class.getField(name).get(null);
    }

    public static final class Play {
        public static final class Client {
            public static final PacketType POSITION = new PacketType("POSITION");
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK");
            public static final PacketType LOOK = new PacketType("LOOK");
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION");
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE");
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG");
        }
    }
}
