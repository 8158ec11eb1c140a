/*
 * Flags players whose count of attacks without an arm swing stays above a configured maximum on
 * several consecutive checks. The count comes from PlayerData, and thresholds are read from config
 * once, in the constructor. handle clears the buffer and decays the level when there are no
 * pending attacks, when the check is excluded, or when the count is within limits. Under a TPS or
 * ping lag gate it clears the buffer only. Once the buffer reaches bufferTicks, it returns a HIGH
 * violation whose context is built with Map.of.
 */
package anticheat.checks.combat;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Map;
import java.util.Optional;

/**
 * Checks for hit without swing by detecting combat actions
 * without corresponding arm swing animations.
 * Gated by TPS and ping to avoid false positives from lag/teleport.
 * Implements violation level decay over time.
 */
public class SwingCheck implements Check {

    private final PluginConfig config;
    /**
     * These values are fixed at construction, so changes to these config keys need a new instance.
     * The enabled flag is still read on every call.
     */
    private final int bufferTicks;
    private final int maxAttacksWithoutSwing;
    
    // Lag gates and decay
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;

    public SwingCheck(PluginConfig config) {
        this.config = config;
        this.bufferTicks = config.getInt("checks.combat.swing.buffer-ticks", 3);
        this.maxAttacksWithoutSwing = config.getInt("checks.combat.swing.max-attacks-without-swing", 3);
        this.minTps = config.getInt("checks.combat.swing.min-tps", 18);
        this.maxPing = config.getInt("checks.combat.swing.max-ping", 300);
        this.decayInterval = config.getInt("checks.combat.swing.decay-interval", 300);
        this.decayAmount = config.getInt("checks.combat.swing.decay-amount", 1);
    }

    @Override
    public String getName() {
        return "SwingCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.COMBAT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("combat.swing");
    }

    @Override
    public int getViolationLevel() {
        return 12;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // The count is read as it stands and never reset here. Lowering it is left to whatever
        // else in the program updates PlayerData.
        int attacksWithoutSwing = data.getAttacksWithoutSwing();
        
        // Only check when there are pending attacks
        if (attacksWithoutSwing == 0) {
            data.setSwingBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Lag gate: reset the buffer without decaying
        if (data.getServerTps() < minTps || data.getPing() > maxPing) {
            // The level is neither decayed nor raised on this path. It stays frozen while TPS or
            // ping is outside the gate.
            data.setSwingBufferTicks(0);
            return Optional.empty();
        }
        
        // Check excluded conditions
        if (isExcluded(data)) {
            // Since TPS and ping are gated above, only the respawn and teleport windows in
            // isExcluded can trigger here.
            data.setSwingBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Check if attacks without swing exceeds threshold
        int currentBuffer = data.getSwingBufferTicks();
        // The comparison is strict, so with the default of 3 it takes four or more unswung attacks
        // to add to the buffer.
        if (attacksWithoutSwing > maxAttacksWithoutSwing) {
            currentBuffer++;
            data.setSwingBufferTicks(currentBuffer);
            
            // Only flag once the buffer threshold is reached
            if (currentBuffer >= bufferTicks) {
                int violationLevel = calculateViolationLevel(data, currentBuffer, attacksWithoutSwing);
                data.setSwingViolationLevel(violationLevel);
                
                return Optional.of(new CheckViolation(
                    getName(),
                    getCategory(),
                    CheckViolation.Severity.HIGH,
                    violationLevel,
                    Map.of(
                        "attacks_without_swing", attacksWithoutSwing,
                        "buffer_ticks", currentBuffer,
                        "threshold", maxAttacksWithoutSwing,
                        "ping", data.getPing(),
                        "tps", data.getServerTps(),
                        "x", data.getLastLocation().getX(),
                        "y", data.getLastLocation().getY(),
                        "z", data.getLastLocation().getZ(),
                        "target_entity_type", data.getLastTargetEntityType()
                    ),
                    System.currentTimeMillis()
                ));
            }
        } else {
            // Within range - reset buffer
            data.setSwingBufferTicks(0);
            decayViolationLevel(data);
        }
        
        return Optional.empty();
    }

    /**
     * Only the 2000 ms after respawn and the 1000 ms after teleport are excluded. There are no
     * knockback or movement-state windows here.
     */
    private boolean isExcluded(PlayerData data) {
        // Server lag (low TPS)
        if (data.getServerTps() < minTps) {
            return true;
        }
        
        // High ping
        if (data.getPing() > maxPing) {
            return true;
        }
        
        // Recent respawn
        long timeSinceRespawn = System.currentTimeMillis() - data.getLastRespawnTime();
        if (timeSinceRespawn < 2000) {
            return true;
        }
        
        // Recent teleport
        long timeSinceTeleport = System.currentTimeMillis() - data.getLastTeleportTime();
        if (timeSinceTeleport < 1000) {
            return true;
        }
        return false;
    }

    private int calculateViolationLevel(PlayerData data, int bufferTicks, int attacksWithoutSwing) {
        int baseLevel = getViolationLevel();
        int bufferBonus = Math.min(bufferTicks / 2, 20);
        // Example: 5 unswung attacks against a maximum of 3 give a bonus of 10, and a buffer of 3
        // adds 1, so the level is 12 + 1 + 10 = 23. The attack bonus caps at 30 when the count is
        // six over the maximum.
        int attacksBonus = Math.min((attacksWithoutSwing - maxAttacksWithoutSwing) * 5, 30);
        return Math.max(data.getSwingViolationLevel(), Math.min(baseLevel + bufferBonus + attacksBonus, 100));
    }

    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastSwingDecayTime();
        // The interval is in ticks at 50 ms each, so the default of 300 allows one step per 15000
        // ms. The time is stamped only when a step is applied.
        if (now - lastDecay >= decayInterval * 50L) {
            int currentLevel = data.getSwingViolationLevel();
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setSwingViolationLevel(newLevel);
            data.setLastSwingDecayTime(now);
        }
    }
}
