package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Detects flying hacks by monitoring airtime.
 * Identifies players who remain airborne without falling.
 * Uses buffer ticks to reduce false positives from momentary edge cases.
 */
public class AntiFlyCheck implements Check {
    private final PluginConfig config;
    private final int bufferTicks;
    private final int maxAirTicks;
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;

    /**
     * Initializes the AntiFly check with configuration-defined thresholds.
     * Buffer ticks help smooth out normal airtime patterns like jumping.
     * 
     * @param config Plugin configuration containing check parameters and limits
     */
    public AntiFlyCheck(PluginConfig config) {
        this.config = config;
        // Defaults: air time must exceed 40 ticks, and that must be seen on 20 consecutive calls
        // before reporting.
        this.bufferTicks = config.getInt("checks.movement.anti-fly.buffer-ticks", 20);
        this.maxAirTicks = config.getInt("checks.movement.anti-fly.max-airtime-ticks", 40);
        this.minTps = config.getInt("checks.movement.anti-fly.min-tps", 18);
        this.maxPing = config.getInt("checks.movement.anti-fly.max-ping", 300);
        this.decayInterval = config.getInt("checks.movement.anti-fly.decay-interval", 300);
        this.decayAmount = config.getInt("checks.movement.anti-fly.decay-amount", 1);
    }

    /**
     * Returns the check name identifier.
     * 
     * @return The string "AntiFlyCheck"
     */
    @Override
    public String getName() {
        return "AntiFlyCheck";
    }

    /**
     * Returns the check category.
     * 
     * @return CheckCategory.MOVEMENT
     */
    @Override
    public CheckCategory getCategory() {
        return CheckCategory.MOVEMENT;
    }

    /**
     * Checks if this check is enabled in the configuration.
     * 
     * @return true if the anti-fly check is enabled
     */
    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.anti-fly");
    }

    /**
     * Returns the base violation level for fly detection.
     * 
     * @return The base violation level (10)
     */
    @Override
    public int getViolationLevel() {
        return 10;
    }

    /**
     * Evaluates if the player is in the air for an excessive time period.
     * Tracks airtime incrementally and uses buffer ticks to smooth normal patterns.
     * 
     * @param data The player data to check
     * @return Optional containing a violation if fly is suspected, empty otherwise
     */
    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }
        // Low TPS or high ping clears the buffer but skips decay, so the stored level is frozen
        // instead of reduced.
        if (data.getServerTps() < minTps) {
            data.setFlyBufferTicks(0);
            return Optional.empty();
        }
        if (data.getPing() > maxPing) {
            data.setFlyBufferTicks(0);
            return Optional.empty();
        }

        if (isExcluded(data)) {
            data.setFlyBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }

        int updatedBuffer = data.getFlyBufferTicks();
        // Air ticks are counted elsewhere. This only compares them to the limit, and the buffer
        // counts consecutive calls above it.
        if (data.getAirTicks() > maxAirTicks) {
            updatedBuffer++;
            data.setFlyBufferTicks(updatedBuffer);

            // With the default 20, the first 19 over-limit calls in a row report nothing.
            if (updatedBuffer < bufferTicks) {
                return Optional.empty();
            }

            int violationLevel = calculateViolationLevel(data, updatedBuffer);
            // The level is stored before reporting, so the floor in calculateViolationLevel keeps
            // later reports from dropping.
            data.setFlyViolationLevel(violationLevel);
            
            // A HashMap is used because 11 entries exceed the 10-pair limit of Map.of.
            Map<String, Object> context = new HashMap<>();
            context.put("air_ticks", data.getAirTicks());
            context.put("buffer_ticks", updatedBuffer);
            context.put("threshold", maxAirTicks);
            context.put("ping", data.getPing());
            context.put("tps", data.getServerTps());
            context.put("x", data.getLastLocation().getX());
            context.put("y", data.getLastLocation().getY());
            context.put("z", data.getLastLocation().getZ());
            context.put("in_vehicle", data.isInsideVehicle());
            context.put("on_elytra", data.isUsingElytra());
            context.put("has_levitation", data.hasLevitationEffect());
            
            return Optional.of(new CheckViolation(
                getName(),
                getCategory(),
                CheckViolation.Severity.HIGH,
                violationLevel,
                context,
                System.currentTimeMillis()
            ));
        }
        // One call within the limit clears the whole streak.
        data.setFlyBufferTicks(0);
        decayViolationLevel(data);
        return Optional.empty();
    }

    /**
     * Checks if the player qualifies for exemption from fly detection.
     * 
     * @param data The player data to evaluate for exclusion criteria
     * @return true if the player is excluded from detection
     */
    private boolean isExcluded(PlayerData data) {
        // Vehicles, elytra, levitation, slow falling, fluids, lily pads, webs and ladders all
        // allow long airtime legitimately.
        if (data.isInsideVehicle()) {
            return true;
        }
        
        if (data.isUsingElytra()) {
            return true;
        }
        
        if (data.hasLevitationEffect() || data.hasSlowFallingEffect()) {
            return true;
        }
        
        if (data.isInWater() || data.isInLava()) {
            return true;
        }
        
        if (data.isOnLilyPad() || data.isOnWeb() || data.isOnLadder()) {
            return true;
        }
        
        long timeSinceRespawn = System.currentTimeMillis() - data.getLastRespawnTime();
        // Wall-clock grace periods: 2000 ms after respawn, 1000 ms after teleport, 500 ms after
        // knockback.
        if (timeSinceRespawn < 2000) {
            return true;
        }
        
        long timeSinceTeleport = System.currentTimeMillis() - data.getLastTeleportTime();
        if (timeSinceTeleport < 1000) {
            return true;
        }
        
        long timeSinceKnockback = System.currentTimeMillis() - data.getLastKnockbackTime();
        if (timeSinceKnockback < 500) {
            return true;
        }
        
        return false;
    }

    /**
     * Calculates the violation level based on airtime buffer.
     * 
     * @param data The player data
     * @param bufferTicks Current buffer tick count
     * @return The calculated violation level (capped at 100)
     */
    private int calculateViolationLevel(PlayerData data, int bufferTicks) {
        int baseLevel = getViolationLevel();
        // The bonus counts only ticks past the threshold, one point per 10. Example: buffer 45
        // with threshold 20 gives 2, so level 12, capped at 100.
        int bonus = Math.max(0, (bufferTicks - this.bufferTicks) / 10);
        // The level is floored at the stored value, so it only rises while flying continues.
        return Math.max(data.getFlyViolationLevel(), Math.min(baseLevel + bonus, 100));
    }

    /**
     * Decays the violation level over time if the player is not actively violating.
     * 
     * @param data The player data
     */
    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastFlyDecayTime();
        
        // Ticks are converted at 50 ms each. The default 300 means one decay step per 15 s at
        // most.
        if (now - lastDecay >= (decayInterval * 50L)) {
            int currentLevel = data.getFlyViolationLevel();
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setFlyViolationLevel(newLevel);
            data.setLastFlyDecayTime(now);
        }
    }
}
