// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the client packets the plugin listens to.
package com.comphenix.protocol;

public final class PacketType {
    private PacketType() {}

    public static PacketType fromName(String name) throws ReflectiveOperationException {
        // Only these six client packets resolve in this stub, while ProtocolLib defines many more.
        return (PacketType) Play.Client.class.getField(name).get(null);
    }

    public static final class Play {
        public static final class Client {
            public static final PacketType POSITION = new PacketType();
            public static final PacketType POSITION_LOOK = new PacketType();
            public static final PacketType LOOK = new PacketType();
            public static final PacketType ARM_ANIMATION = new PacketType();
            public static final PacketType BLOCK_PLACE = new PacketType();
            public static final PacketType BLOCK_DIG = new PacketType();
        }
    }
}
