// Stand-in for Paper's org.bukkit.BanList: the profile ban list, backed by the host's set of banned ids.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Set;
import java.util.UUID;

public class BanList {
    private final Set<UUID> banned;

    public BanList(Set<UUID> banned) { this.banned = banned; }

    public void pardon(PlayerProfile profile) {
        if (banned.remove(profile.getId())) System.out.println("[server] pardoned " + profile.getId());
    }
}
