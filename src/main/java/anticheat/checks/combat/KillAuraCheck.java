/*
 * Flags players whose rotation change per tick goes above a ping-scaled limit on several
 * consecutive checks. Thresholds are read from config once, in the constructor, while the enabled
 * flag is read on every call. handle runs in a fixed order: a disabled check decays the level; no
 * rotation clears the buffer and decays; a lag gate clears the buffer only; an exclusion clears
 * and decays; then the rotation is compared with the limit. Once the buffer reaches bufferTicks, a
 * HIGH violation with positional context is returned.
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
 * Checks for kill aura by detecting excessive rotation changes per tick.
 * Gated by TPS and ping to avoid false positives from lag/teleport.
 * Implements violation level decay over time.
 */
public class KillAuraCheck implements Check {

    private final PluginConfig config;
    /**
     * These values are fixed when the check is built, so changes to these config keys need a new
     * instance to take effect.
     */
    private final int bufferTicks;
    private final double maxRotationChange;
    
    // Lag gates and decay
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;

    public KillAuraCheck(PluginConfig config) {
        this.config = config;
        this.bufferTicks = config.getInt("checks.combat.kill-aura.buffer-ticks", 3);
        this.maxRotationChange = config.getDouble("checks.combat.kill-aura.max-rotation-change-per-tick", 90.0);
        this.minTps = config.getInt("checks.combat.kill-aura.min-tps", 18);
        this.maxPing = config.getInt("checks.combat.kill-aura.max-ping", 300);
        this.decayInterval = config.getInt("checks.combat.kill-aura.decay-interval", 300);
        this.decayAmount = config.getInt("checks.combat.kill-aura.decay-amount", 1);
    }

    @Override
    public String getName() {
        return "KillAuraCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.COMBAT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("combat.kill-aura");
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
        
        // A value of zero or below is treated as no rotation sample for this tick.
        double rotationChange = data.getLastRotationChangeDegrees();
        
        // Nothing to check without a rotation change
        if (rotationChange <= 0) {
            data.setKillAuraBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Lag gate: reset the buffer without decaying
        if (data.getServerTps() < minTps || data.getPing() > maxPing) {
            // On this path the violation level is neither decayed nor raised. It stays as it was
            // while TPS or ping is outside the gate.
            data.setKillAuraBufferTicks(0);
            return Optional.empty();
        }
        
        // Check excluded conditions
        if (isExcluded(data)) {
            // isExcluded tests TPS and ping again, but the gate above has already handled those.
            // Here only the respawn, teleport and knockback time windows can trigger.
            data.setKillAuraBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Dynamic ping tolerance: 1.0 + (ping / 500.0)
        double pingTolerance = 1.0 + (data.getPing() / 500.0);
        // Example: ping 100 gives a tolerance of 1.2, so 90° × 1.2 = 108°. With the default ping
        // gate of 300 the tolerance is at most 1.6, which is 144°.
        double effectiveMax = maxRotationChange * pingTolerance;
        
        // Check if rotation exceeds threshold
        int currentBuffer = data.getKillAuraBufferTicks();
        // A change exactly equal to effectiveMax counts as within range.
        if (rotationChange > effectiveMax) {
            currentBuffer++;
            data.setKillAuraBufferTicks(currentBuffer);
            
            // Only flag once the buffer threshold is reached
            if (currentBuffer >= bufferTicks) {
                int violationLevel = calculateViolationLevel(data, currentBuffer, rotationChange, effectiveMax);
                data.setKillAuraViolationLevel(violationLevel);
                
                Map<String, Object> context = new HashMap<>();
                context.put("rotation_change", rotationChange);
                context.put("threshold", effectiveMax);
                context.put("buffer_ticks", currentBuffer);
                context.put("ping", data.getPing());
                context.put("tps", data.getServerTps());
                context.put("ping_tolerance", pingTolerance);
                context.put("x", data.getLastLocation().getX());
                context.put("y", data.getLastLocation().getY());
                context.put("z", data.getLastLocation().getZ());
                context.put("yaw", data.getLastYaw());
                context.put("pitch", data.getLastPitch());
                context.put("attacks_without_swing", data.getAttacksWithoutSwing());
                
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
            // Rotation is within range - reset buffer
            data.setKillAuraBufferTicks(0);
            decayViolationLevel(data);
        }
        
        return Optional.empty();
    }

    /**
     * Any one condition excludes the tick. The windows are 2000 ms after respawn, 1000 ms after
     * teleport and 500 ms after knockback. Unlike the reach and hitbox checks, movement states are
     * not checked here.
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
        
        // Recent knockback
        long timeSinceKnockback = System.currentTimeMillis() - data.getLastKnockbackTime();
        if (timeSinceKnockback < 500) {
            return true;
        }
        
        return false;
    }

    /**
     * Example: buffer 3, rotation 150° and threshold 108° give a ratio of 1.389. The rotation
     * bonus is 11.67, which truncates to 11, and the buffer bonus is 1. The level is 12 + 1 + 11 =
     * 24. The caller passes only changes above the threshold, so the rotation bonus is never
     * negative. The max with the stored level keeps it from falling.
     */
    private int calculateViolationLevel(PlayerData data, int bufferTicks, double rotationChange, double threshold) {
        int baseLevel = getViolationLevel();
        int bufferBonus = Math.min(bufferTicks / 2, 20);
        double rotationRatio = rotationChange / threshold;
        int rotationBonus = (int) Math.min((rotationRatio - 1.0) * 30, 30);
        return Math.max(data.getKillAuraViolationLevel(), Math.min(baseLevel + bufferBonus + rotationBonus, 100));
    }

    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastKillAuraDecayTime();
        // The interval is in ticks at 50 ms each, so the default of 300 allows one step per 15000
        // ms. Stamping the time only when a step happens keeps repeated calls from resetting the
        // wait.
        if (now - lastDecay >= decayInterval * 50L) {
            int currentLevel = data.getKillAuraViolationLevel();
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setKillAuraViolationLevel(newLevel);
            data.setLastKillAuraDecayTime(now);
        }
    }
}
