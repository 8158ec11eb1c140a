// Stand-in for Paper's org.bukkit.Server: the members the plugin calls; StandInServer implements it.
package org.bukkit;

import io.papermc.paper.ban.BanListType;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getMinecraftVersion();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    double[] getTPS();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID uuid);
    OfflinePlayer getOfflinePlayer(UUID uuid);
    BanList getBanList(BanListType type);
}
