package anticheat.player;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * One PlayerData per online player, created on first use and dropped when the player leaves.
 */
public class PlayerDataManager {

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    /**
     * A new entry takes the client brand the player has reported so far.
     */
    public PlayerData getOrCreate(Player player) {
        // computeIfAbsent creates at most one entry per UUID, and the brand is set before the
        // entry becomes visible.
        return players.computeIfAbsent(player.getUniqueId(), uuid -> {
            PlayerData data = new PlayerData(player);
            data.setClientBrand(player.getClientBrandName());
            return data;
        });
    }

    public PlayerData get(UUID uuid) {
        return players.get(uuid);
    }

    public void remove(UUID uuid) {
        players.remove(uuid);
    }

    public Collection<PlayerData> all() {
        // A live view: entries added or removed later show up in it, and iterating a
        // ConcurrentHashMap while it changes does not throw.
        return players.values();
    }
}
