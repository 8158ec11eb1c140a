package anticheat.checks.inventory;

import anticheat.api.ApiClient;
import anticheat.checks.CheckViolation;
import anticheat.core.AntiCheatPlugin;
import anticheat.core.CorrelationEngine;
import anticheat.gui.AntiCheatGui;
import anticheat.player.PlayerData;
import anticheat.player.PlayerDataManager;

import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit event listener for inventory-related player actions.
 * Monitors inventory clicks, item swaps, and armor equipment changes to feed
 * data into the auto-armor check system.
 */
public class InventoryListener implements Listener {
    private final AntiCheatPlugin plugin;
    private final PlayerDataManager dataManager;
    private final ApiClient apiClient;
    private final CorrelationEngine correlationEngine;
    private final AutoArmorCheck autoArmorCheck;

    /**
     * Initializes the inventory listener with required dependencies.
     * 
     * @param plugin The plugin instance
     * @param dataManager Manager for player data tracking
     * @param apiClient Client for sending violations to the backend
     * @param correlationEngine Engine for correlating multiple violations
     * @param autoArmorCheck Check for detecting auto-armor modifications
     */
    public InventoryListener(AntiCheatPlugin plugin,
                             PlayerDataManager dataManager,
                             ApiClient apiClient,
                             CorrelationEngine correlationEngine,
                             AutoArmorCheck autoArmorCheck) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.apiClient = apiClient;
        this.correlationEngine = correlationEngine;
        this.autoArmorCheck = autoArmorCheck;
    }

    /**
     * Handles inventory click events to detect armor equipment changes.
     * Counts every click on an armor item outside the anti-cheat GUI.
     * 
     * @param event The inventory click event
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks inside the plugin's own GUI are skipped, so staff browsing the GUI is never
        // counted as armor changes.
        if (AntiCheatGui.isAntiCheatGui(event.getView().getTopInventory())) return;
        // Only players carry PlayerData. Other HumanEntity clickers are ignored.
        if (event.getWhoClicked() instanceof Player player) {
            PlayerData data = dataManager.get(player.getUniqueId());
            // Without tracked data for this player, the click is ignored rather than creating
            // state.
            if (data == null) return;
            
            ItemStack item = event.getCurrentItem();
            // getCurrentItem can be null for clicks outside a slot.
            if (item == null) return;
            
            String typeName = item.getType().name();
            // The material is matched by name substring, so any type whose name contains these
            // words counts, including non-wearable ones.
            if (typeName.contains("HELMET") || typeName.contains("CHESTPLATE") ||
                typeName.contains("LEGGINGS") || typeName.contains("BOOTS")) {
                // Both counters are bumped before the check runs, so this click is already
                // included in the evaluation.
                data.setArmorChangesPerTick(data.getArmorChangesPerTick() + 1);
                data.setArmorChangesPerSecond(data.getArmorChangesPerSecond() + 1);
                runAndReport(player, data);
            }
        }
    }

    /**
     * Handles hand item swap events to detect armor equipment changes.
     * Counts swaps that move an armor item into the off hand.
     * 
     * @param event The player swap hand items event
     */
    @EventHandler
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        PlayerData data = dataManager.get(event.getPlayer().getUniqueId());
        if (data == null) return;
        
        ItemStack offHand = event.getOffHandItem();
        // The off-hand item after the swap is tested, so only swaps that put armor into the off
        // hand are counted.
        if (offHand != null && isArmor(offHand)) {
            data.setArmorChangesPerTick(data.getArmorChangesPerTick() + 1);
            data.setArmorChangesPerSecond(data.getArmorChangesPerSecond() + 1);
            runAndReport(event.getPlayer(), data);
        }
    }

    /**
     * Checks if an item stack represents an armor piece.
     * 
     * @param item The item stack to check
     * @return true if the item is a helmet, chestplate, leggings, or boots
     */
    private boolean isArmor(ItemStack item) {
        String typeName = item.getType().name();
        return typeName.contains("HELMET") || typeName.contains("CHESTPLATE") ||
               typeName.contains("LEGGINGS") || typeName.contains("BOOTS");
    }

    /**
     * Runs the auto-armor check and reports any detected violation to the backend.
     * 
     * @param player The player to check
     * @param data The player's tracked data
     */
    private void runAndReport(Player player, PlayerData data) {
        // The check runs on every counted event, not per tick, so the buffer in AutoArmorCheck
        // advances once per armor event.
        Optional<CheckViolation> violation = autoArmorCheck.handle(data);
        if (violation.isEmpty()) return;
        CheckViolation v = violation.get();

        // The exemption is tested after the check has already updated buffer and level in
        // PlayerData, so exempt players still build up state.
        if (plugin.isPlayerExemptFromCheck(player, v.checkName())) {
            return;
        }

        // When correlation applies, only the escalated violation is sent. The original is nested
        // in its metrics, not sent separately.
        Optional<CorrelationEngine.CorrelatedViolation> correlated = correlationEngine.analyze(v, player.getUniqueId());
        if (correlated.isPresent()) {
            CorrelationEngine.CorrelatedViolation cv = correlated.get();
            // The name gets a " (correlated)" suffix, so receivers see a different check name than
            // getName().
            CheckViolation escalated = new CheckViolation(
                v.checkName() + " (correlated)",
                v.category(),
                cv.escalatedSeverity(),
                cv.correlatedPoints(),
                Map.of(
                    "original_violation", v.checkName(),
                    "correlation_score", cv.correlationScore(),
                    "violation_count", cv.violationCount(),
                    "original_metrics", v.metrics()
                ),
                System.currentTimeMillis()
            );
            apiClient.sendViolationWithOfflineBuffer(player.getUniqueId(), player.getName(), escalated);
        } else {
            apiClient.sendViolationWithOfflineBuffer(player.getUniqueId(), player.getName(), v);
        }
    }
}
