/*
 * On each block break outside creative and spectator mode, refreshes the player's ping and TPS in
 * PlayerData and records a mining sample. The sample notes whether the block is a monitored rare
 * ore and whether that ore was concealed, meaning no air, water or lava touches any of its six
 * faces. XRayCheck then runs on the updated data, so the current break is recorded before the
 * check sees it. A returned violation, unless the player is exempt from that check, is copied with
 * metrics marking it review-only and not eligible for automatic punishment. The copy is then sent
 * as a chat alert to online dashboard staff and passed to the API client with offline buffering.
 */
package anticheat.checks.movement;

import anticheat.api.ApiClient;
import anticheat.checks.CheckViolation;
import anticheat.core.AntiCheatPlugin;
import anticheat.player.MiningSample;
import anticheat.player.PlayerData;
import anticheat.player.PlayerDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BlockBreakListener implements Listener {
    /**
     * The six face-adjacent neighbours only; edge and corner neighbours are not considered when
     * judging concealment.
     */
    private static final BlockFace[] CARDINAL_FACES = {
            BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST
    };

    private final AntiCheatPlugin plugin;
    private final PlayerDataManager dataManager;
    private final XRayCheck xRayCheck;
    private final ApiClient apiClient;

    public BlockBreakListener(
            AntiCheatPlugin plugin,
            PlayerDataManager dataManager,
            XRayCheck xRayCheck,
            ApiClient apiClient
    ) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.xRayCheck = xRayCheck;
        this.apiClient = apiClient;
    }

    /**
     * Breaks already cancelled by another handler are skipped, so they are neither counted nor
     * sampled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();

        // Only survival and adventure players are tracked.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        PlayerData data = dataManager.getOrCreate(player);
        data.setPing(player.getPing());
        data.setServerTps(currentTps());

        Block block = event.getBlock();
        boolean rareOre = plugin.isMonitoredRareOre(block.getType());
        // Concealment is tested only for rare ores, so other blocks are always recorded as not
        // concealed and need no neighbour lookups.
        boolean concealed = rareOre && !isExposedToAirOrFluid(block);

        data.incrementTotalBlocksBroken();
        if (rareOre) {
            data.incrementValuableOresFound();
        }
        data.recordMiningSample(new MiningSample(
                System.currentTimeMillis(),
                block.getType().name(),
                rareOre,
                concealed
        ));

        Optional<CheckViolation> violation = xRayCheck.handle(data);

        if (violation.isEmpty()) {
            return;
        }

        // Exemption is tested after the check has run, so an exempt player's break is still
        // counted and sampled.
        if (plugin.isPlayerExemptFromCheck(player, violation.get().checkName())) {
            return;
        }

        CheckViolation reviewSignal = reviewOnly(violation.get());
        notifyAuthorizedStaff(player, reviewSignal);
        apiClient.sendViolationWithOfflineBuffer(player.getUniqueId(), player.getName(), reviewSignal);
    }

    private boolean isExposedToAirOrFluid(Block block) {
        for (BlockFace face : CARDINAL_FACES) {
            Material neighbor = block.getRelative(face).getType();
            if (neighbor.isAir() || neighbor == Material.WATER || neighbor == Material.LAVA) {
                return true;
            }
        }
        return false;
    }

    private CheckViolation reviewOnly(CheckViolation violation) {
        // Metrics are copied into a new map so the original violation's map is left untouched; the
        // put below replaces any evidence_family set by the check.
        Map<String, Object> metrics = new HashMap<>(violation.metrics());
        metrics.put("evidence_family", "xray_concealed_ore_pattern");
        metrics.put("evidence_quality", "heuristic");
        metrics.put("review_only", true);
        metrics.put("auto_punish_eligible", false);

        return new CheckViolation(
                violation.checkName(),
                violation.category(),
                violation.severity(),
                violation.points(),
                metrics,
                violation.timestamp()
        );
    }

    /**
     * Reads three metric keys with fallbacks, so a missing key still yields a message; the span is
     * rounded to whole seconds (12.6 becomes 13), and a non-numeric span becomes 0.
     */
    private void notifyAuthorizedStaff(Player suspect, CheckViolation violation) {
        Object ore = violation.metrics().getOrDefault("last_rare_ore", "UNKNOWN");
        Object hidden = violation.metrics().getOrDefault("concealed_rare_ores", 0);
        Object span = violation.metrics().getOrDefault("rare_ore_burst_span_seconds", 0);
        String message = plugin.messages().text("xray.staff.alert", Map.of(
                "player", suspect.getName(),
                "ore", humanizeMaterial(String.valueOf(ore)),
                "hidden", hidden,
                "span", Math.round(asDouble(span))
        ));
        Component component = Component.text(message, NamedTextColor.GOLD);

        // Only online players for whom isDashboardStaff returns true receive the alert.
        for (Player recipient : Bukkit.getOnlinePlayers()) {
            if (plugin.isDashboardStaff(recipient.getUniqueId())) {
                recipient.sendMessage(component);
            }
        }
    }

    private String humanizeMaterial(String material) {
        // For example "DIAMOND_ORE" becomes "diamond ore".
        return material.toLowerCase().replace('_', ' ');
    }

    private double asDouble(Object value) {
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }

    /**
     * Uses the first entry of Bukkit.getTPS(), capped at 20; any Throwable, including the method
     * being missing at runtime, falls back to 20.
     */
    private double currentTps() {
        try {
            return Math.min(20.0, Bukkit.getTPS()[0]);
        } catch (Throwable ignored) {
            return 20.0;
        }
    }
}
