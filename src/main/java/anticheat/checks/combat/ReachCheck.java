/*
 * Flags players whose reported attack distance goes above the configured maximum reach plus a ping
 * allowance on several consecutive checks. Thresholds are read from config once, in the
 * constructor. handle follows the same order as the other combat checks: disabled decays; no
 * sample clears and decays; a lag gate clears without decaying; an exclusion clears and decays;
 * then the distance is compared. Once the buffer reaches bufferTicks, a HIGH violation with target
 * and position context is returned.
 */
package anticheat.checks.combat;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Flags repeated attack distances beyond the configured maximum reach
 * plus a ping-based allowance.
 */
public class ReachCheck implements Check {

    private final PluginConfig config;
    /**
     * These values are fixed at construction, so changes to these config keys need a new instance.
     * Only the enabled flag is read on every call.
     */
    private final int bufferTicks;
    private final double maxReach;
    
    // Lag gates and decay
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;

    public ReachCheck(PluginConfig config) {
        this.config = config;
        this.bufferTicks = config.getInt("checks.combat.reach.buffer-ticks", 3);
        this.maxReach = config.getDouble("checks.combat.reach.max-reach-blocks", 3.5);
        this.minTps = config.getInt("checks.combat.reach.min-tps", 18);
        this.maxPing = config.getInt("checks.combat.reach.max-ping", 300);
        this.decayInterval = config.getInt("checks.combat.reach.decay-interval", 300);
        this.decayAmount = config.getInt("checks.combat.reach.decay-amount", 1);
    }

    @Override
    public String getName() {
        return "ReachCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.COMBAT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("combat.reach");
    }

    @Override
    public int getViolationLevel() {
        return 8;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // A distance of zero or below is treated as no attack sample this tick.
        double reach = data.getLastReachDistance();
        
        // Nothing to check without a reach sample
        if (reach <= 0) {
            data.setReachBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Lag gate: reset the buffer without decaying
        if (data.getServerTps() < minTps || data.getPing() > maxPing) {
            // On this path the violation level is left unchanged, neither decayed nor raised,
            // while TPS or ping is outside the gate.
            data.setReachBufferTicks(0);
            return Optional.empty();
        }
        
        // Check excluded conditions
        if (isExcluded(data)) {
            // isExcluded repeats the TPS and ping tests already handled above. Here only the time
            // windows and movement states can trigger it.
            data.setReachBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Dynamic ping tolerance: threshold + min(0.5, ping / 1000.0)
        double pingToleranceBlocks = Math.min(0.5, data.getPing() / 1000.0);
        double effectiveMax = maxReach + pingToleranceBlocks;
        
        // Check if reach exceeds threshold
        int currentBuffer = data.getReachBufferTicks();
        // A distance exactly equal to effectiveMax is accepted.
        if (reach > effectiveMax) {
            currentBuffer++;
            data.setReachBufferTicks(currentBuffer);
            
            // Only flag once the buffer threshold is reached
            if (currentBuffer >= bufferTicks) {
                int violationLevel = calculateViolationLevel(data, currentBuffer, reach, effectiveMax);
                data.setReachViolationLevel(violationLevel);
                
                Map<String, Object> context = new HashMap<>();
                context.put("evidence_family", "combat_reach");
                context.put("reach", reach);
                context.put("threshold", effectiveMax);
                context.put("buffer_ticks", currentBuffer);
                context.put("ping", data.getPing());
                context.put("tps", data.getServerTps());
                context.put("ping_tolerance", pingToleranceBlocks);
                context.put("x", data.getLastLocation().getX());
                context.put("y", data.getLastLocation().getY());
                context.put("z", data.getLastLocation().getZ());
                context.put("target_entity_type", data.getLastTargetEntityType());
                context.put("target_distance", data.getLastTargetDistance());
                
                return Optional.of(new CheckViolation(
                    getName(),
                    getCategory(),
                    CheckViolation.Severity.HIGH,
                    violationLevel,
                    context,
                    System.currentTimeMillis()
                ));
            }
        } else {
            // Reach is within range - reset buffer
            data.setReachBufferTicks(0);
            decayViolationLevel(data);
        }
        
        return Optional.empty();
    }

    /**
     * The windows are 2000 ms after respawn, 1500 ms after teleport and 1000 ms after knockback.
     * Vehicle, elytra, fluid, web and ladder states also exclude the tick.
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
        long now = System.currentTimeMillis();
        if (now - data.getLastRespawnTime() < 2000) {
            return true;
        }
        
        // Recent teleport
        if (now - data.getLastTeleportTime() < 1500) {
            return true;
        }
        
        // Recent knockback
        if (now - data.getLastKnockbackTime() < 1000) {
            return true;
        }
        
        // Vehicle, elytra, water, lava, web, or ladder
        if (data.isInsideVehicle() || data.isUsingElytra() || data.isInWater() ||
            data.isInLava() || data.isOnWeb() || data.isOnLadder()) {
            return true;
        }
        
        return false;
    }

    /**
     * Example: reach 4.0 and threshold 3.62 give a ratio of 1.105. The reach bonus is 5.25, which
     * truncates to 5, and a buffer of 3 adds 1, so the level is 8 + 1 + 5 = 14. The reach bonus
     * caps at 30 once reach is 1.6 times the threshold. The stored level never drops here.
     */
    private int calculateViolationLevel(PlayerData data, int bufferTicks, double reach, double threshold) {
        int baseLevel = getViolationLevel();
        int bufferBonus = Math.min(bufferTicks / 2, 20);
        double reachRatio = reach / threshold;
        int reachBonus = (int) Math.min((reachRatio - 1.0) * 50, 30);
        return Math.max(data.getReachViolationLevel(), Math.min(baseLevel + bufferBonus + reachBonus, 100));
    }

    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastReachDecayTime();
        // The interval is in ticks at 50 ms each, so the default of 300 gives at most one step per
        // 15000 ms. The level never goes below 0.
        if (now - lastDecay >= decayInterval * 50L) {
            int currentLevel = data.getReachViolationLevel();
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setReachViolationLevel(newLevel);
            data.setLastReachDecayTime(now);
        }
    }
}
