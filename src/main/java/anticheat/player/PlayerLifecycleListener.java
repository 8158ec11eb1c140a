/*
 * Tracks player sessions by keeping per-player data in step with joins and quits and reporting
 * both to the API client. On join the data entry is ensured first. If the config enables it, each
 * optional metric is then gathered only when its own flag is set, else passed as null, and
 * everything is sent in one join call. On quit the entry is removed and a leave is reported.
 * Exceptions from gathering or sending are caught and printed, so they do not escape the handlers.
 */
package anticheat.player;

import anticheat.api.ApiClient;
import anticheat.config.PluginConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerLifecycleListener implements Listener {

    private final PlayerDataManager dataManager;
    private final ApiClient apiClient;
    private final PluginConfig config;

    public PlayerLifecycleListener(PlayerDataManager dataManager, ApiClient apiClient, PluginConfig config) {
        this.dataManager = dataManager;
        this.apiClient = apiClient;
        this.config = config;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Runs before the config check, so per-player data exists even when metric sending is
        // disabled.
        dataManager.getOrCreate(player);

        if (config.sendPlayerMetricsOnJoin()) {
            try {
                // A disabled metric stays null; for example with only ping enabled, fps, cps and
                // reach reach sendPlayerJoin as null.
                Integer ping = config.includePing() ? getPing(player) : null;
                Integer fps = config.includeFps() ? getFps(player) : null;
                Integer cps = config.includeCps() ? getCps(player) : null;
                Double reach = config.includeReach() ? getReach(player) : null;

                String brand = config.includeBrand() ? getBrand(player) : null;
                String version = config.includeVersion() ? getVersion(player) : null;

                System.out.println("[AntiCheat] Sending player join event for: " + player.getName() + " (UUID: " + player.getUniqueId() + ")");

                apiClient.sendPlayerJoin(
                        player.getUniqueId(),
                        player.getName(),
                        ping,
                        fps,
                        cps,
                        reach,
                        brand,
                        version
                );
            } catch (Exception e) {
                // The catch covers both metric gathering and the API call; a failure is only
                // printed and the join proceeds normally.
                System.err.println("[AntiCheat] Failed to send player join event: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.out.println("[AntiCheat] Player metrics sending disabled in config");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removal sits outside the try, so the entry is dropped whether or not the leave report
        // succeeds; the leave is sent regardless of the join metrics setting.
        dataManager.remove(event.getPlayer().getUniqueId());

        try {
            System.out.println("[AntiCheat] Sending player leave event for: " + event.getPlayer().getName() + " (UUID: " + event.getPlayer().getUniqueId() + ")");
            apiClient.sendPlayerLeave(event.getPlayer().getUniqueId());
        } catch (Exception e) {
            System.err.println("[AntiCheat] Failed to send player leave event: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Metric Getters

    private Integer getPing(Player player) {
        // Any exception while reading the ping yields null, which is sent like a disabled metric.
        try {
            return player.getPing();
        } catch (Exception e) {
            return null;
        }
    }

    private Integer getFps(Player player) {
        return null;
    }

    private Integer getCps(Player player) {
        return null;
    }

    private Double getReach(Player player) {
        return null;
    }

    private String getBrand(Player player) {
        // The brand comes from the stored player data, and is null when no entry exists for this
        // UUID.
        PlayerData data = dataManager.get(player.getUniqueId());
        return data == null ? null : data.getClientBrand();
    }

    private String getVersion(Player player) {
        return null;
    }
}
