/*
 * Flags players whose measured speed stays above a scaled limit for a configured number of
 * consecutive calls, and returns a medium-severity violation with a context map. Each call to
 * handle reads and updates per-player state held in PlayerData: a speed buffer counter, a stored
 * violation level and a last-decay time. The limit is the configured maximum plus margin, widened
 * for low TPS and high ping. The buffer is reset on exclusion, on untrusted TPS or ping, and on
 * any call at or under the limit. The stored level only rises while flagging and drains one step
 * per interval otherwise.
 */
package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class AntiSpeedCheck implements Check {

    private final PluginConfig config;
    /**
     * Number of consecutive over-limit calls needed before a violation is returned; default 15.
     */
    private final int bufferTicks;
    private final double maxSpeed;
    private final double speedMargin;
    private final int minTps;
    private final int maxPing;
    /**
     * Measured in ticks and converted to milliseconds at 50 ms per tick in decayViolationLevel, so
     * the default 300 means 15000 ms between decay steps.
     */
    private final int decayInterval;
    private final int decayAmount;

    public static final String METRIC_KEY_MEASURED_SPEED = "measured_speed_bps";

    public AntiSpeedCheck(PluginConfig config) {
        this.config = config;
        this.bufferTicks = config.getInt("checks.movement.anti-speed.buffer-ticks", 15);
        this.maxSpeed = config.getDouble("checks.movement.anti-speed.max-blocks-per-second", 8.0);
        this.speedMargin = config.getDouble("checks.movement.anti-speed.speed-margin", 1.5);
        this.minTps = config.getInt("checks.movement.anti-speed.min-tps", 18);
        this.maxPing = config.getInt("checks.movement.anti-speed.max-ping", 300);
        this.decayInterval = config.getInt("checks.movement.anti-speed.decay-interval", 300);
        this.decayAmount = config.getInt("checks.movement.anti-speed.decay-amount", 1);
    }

    @Override
    public String getName() {
        return "AntiSpeedCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.MOVEMENT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.anti-speed");
    }

    @Override
    public int getViolationLevel() {
        return 6;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        // A disabled check still decays the stored level, so it drains while the check is switched
        // off.
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }

        // Untrusted TPS or ping resets the buffer but skips decay, so a lag spike neither builds a
        // run nor forgives the stored level.
        if (data.getServerTps() < minTps || data.getPing() > maxPing) {
            data.setSpeedBufferTicks(0);
            return Optional.empty();
        }

        if (isExcluded(data)) {
            data.setSpeedBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }

        double measuredSpeed = data.getLastMeasuredSpeedBps();
        // TPS is clamped to 1..20, so the compensation factor stays between 1 and 20 and never
        // divides by zero.
        double tps = Math.min(20.0, Math.max(1.0, data.getServerTps()));
        double tpsCompensation = 20.0 / tps;
        double pingTolerance = 1.0 + (data.getPing() / 1000.0);
        // Example with defaults: (8.0 + 1.5) at 18 TPS gives a factor of 20/18 ≈ 1.111, and 200 ms
        // ping gives 1.2, so the limit is about 9.5 × 1.111 × 1.2 ≈ 12.67 blocks per second.
        double effectiveMax = (maxSpeed + speedMargin) * tpsCompensation * pingTolerance;

        int updatedBuffer = data.getSpeedBufferTicks();

        if (measuredSpeed > effectiveMax) {
            updatedBuffer++;
            data.setSpeedBufferTicks(updatedBuffer);

            // Below the threshold the count is only stored; once it is reached, every further
            // consecutive over-limit call returns a violation because flagging does not reset the
            // buffer.
            if (updatedBuffer < bufferTicks) {
                return Optional.empty();
            }

            int violationLevel = calculateViolationLevel(data, updatedBuffer, measuredSpeed, effectiveMax);
            // The result is stored so that later calls take the maximum with it and the level
            // cannot fall while flagging continues.
            data.setSpeedViolationLevel(violationLevel);

            Map<String, Object> context = new HashMap<>();
            context.put("evidence_family", "movement_kinematics");
            context.put("speed_bps", measuredSpeed);
            context.put("threshold_bps", effectiveMax);
            context.put("buffer_ticks", updatedBuffer);
            context.put("ping", data.getPing());
            context.put("tps", tps);
            context.put("tps_compensation", tpsCompensation);
            context.put("ping_tolerance", pingTolerance);
            context.put("x", data.getLastLocation().getX());
            context.put("y", data.getLastLocation().getY());
            context.put("z", data.getLastLocation().getZ());
            context.put("on_ice", data.isOnIce());
            context.put("has_speed_effect", data.hasSpeedEffect());
            context.put("has_dolphins_grace", data.hasDolphinsGrace());

            return Optional.of(new CheckViolation(
                    getName(),
                    getCategory(),
                    CheckViolation.Severity.MEDIUM,
                    violationLevel,
                    context,
                    System.currentTimeMillis()
            ));
        }

        // A single call at or under the limit ends the run, and the count starts again from zero.
        data.setSpeedBufferTicks(0);
        decayViolationLevel(data);
        return Optional.empty();
    }

    /**
     * Any one condition exempts the call: Speed effect, Dolphin's Grace, ice, a vehicle, a fall
     * distance over 3 blocks, under 2000 ms since respawn, or under 1000 ms since teleport.
     */
    private boolean isExcluded(PlayerData data) {
        if (data.hasSpeedEffect()) {
            return true;
        }

        if (data.hasDolphinsGrace()) {
            return true;
        }

        if (data.isOnIce()) {
            return true;
        }

        if (data.isInsideVehicle()) {
            return true;
        }

        if (data.getLastFallDistance() > 3.0) {
            return true;
        }

        long timeSinceRespawn = System.currentTimeMillis() - data.getLastRespawnTime();
        if (timeSinceRespawn < 2000) {
            return true;
        }

        long timeSinceTeleport = System.currentTimeMillis() - data.getLastTeleportTime();
        if (timeSinceTeleport < 1000) {
            return true;
        }

        return false;
    }

    /**
     * Only called with measuredSpeed above threshold, so the speed bonus is never negative.
     * Example: buffer 15 at 14 bps against 12.67 gives ratio ≈ 1.105, speed bonus (int) 5.26 = 5,
     * buffer bonus 3, so the level is 6 + 3 + 5 = 14, capped at 100 and never below the stored
     * level.
     */
    private int calculateViolationLevel(PlayerData data, int bufferTicks, double measuredSpeed, double threshold) {
        int baseLevel = getViolationLevel();
        int bufferBonus = Math.min(bufferTicks / 5, 20);
        double speedRatio = measuredSpeed / threshold;
        int speedBonus = (int) Math.min((speedRatio - 1.0) * 50, 30);

        return Math.max(data.getSpeedViolationLevel(), Math.min(baseLevel + bufferBonus + speedBonus, 100));
    }

    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastSpeedDecayTime();

        // Applies at most one step per interval; calls inside the interval leave the level and
        // timestamp unchanged.
        if (now - lastDecay >= decayInterval * 50L) {
            int currentLevel = data.getSpeedViolationLevel();
            // The level is floored at 0, so repeated decay never makes it negative.
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setSpeedViolationLevel(newLevel);
            data.setLastSpeedDecayTime(now);
        }
    }
}
