// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketAdapter.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    private final Plugin plugin;
    private final Set<PacketType> types;

    protected PacketAdapter(Plugin plugin, PacketType... types) {
        this.plugin = plugin;
        // Repeated types throw here, while ProtocolLib accepts them.
        this.types = Set.of(types);
    }

    public Plugin getPlugin() { return plugin; }
    public Set<PacketType> getTypes() { return types; }

    public void onPacketReceiving(PacketEvent event) {}
}
