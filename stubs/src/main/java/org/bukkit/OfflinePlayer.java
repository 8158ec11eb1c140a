// Stand-in for Paper's org.bukkit.OfflinePlayer: a player known by id, online or not.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import standin.StandInServer;

public class OfflinePlayer {
    private final UUID uuid;

    public OfflinePlayer(UUID uuid) { this.uuid = uuid; }

    public PlayerProfile getPlayerProfile() { return new PlayerProfile(uuid); }

    public void banPlayer(String reason) { ((StandInServer) Bukkit.getServer()).ban(uuid, reason); }
}
