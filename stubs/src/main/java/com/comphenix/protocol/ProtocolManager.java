// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager: hands received client packets to
// the listeners registered for their type.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addPacketListener(PacketAdapter listener) { listeners.add(listener); }

    public void removePacketListeners(Plugin plugin) { listeners.removeIf(listener -> listener.getPlugin() == plugin); }

    public void receiveClientPacket(Player sender, PacketContainer packet) {
        // Listeners run here in registration order, while ProtocolLib orders them by listener
        // priority.
        for (PacketAdapter listener : listeners) {
            if (listener.getTypes().contains(packet.getType())) {
                listener.onPacketReceiving(new PacketEvent(packet, sender));
            }
        }
    }
}
