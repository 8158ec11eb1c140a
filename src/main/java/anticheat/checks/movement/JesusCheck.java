/*
 * Counts consecutive calls in which the player stands on water without an exemption, and returns a
 * violation once the count reaches a configured minimum. The count is then cleared, so each report
 * needs a new run. Leaving water or gaining an exemption clears the count, while untrusted TPS or
 * ping only pauses it. Every threshold is read from PluginConfig on each call, with the constants
 * as defaults. The level and severity grow with how far the buffer goes past the minimum.
 */
package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Map;
import java.util.Optional;

import org.bukkit.potion.PotionEffectType;

/**
 * Detects Jesus hack: walking on water surface without Depth Strider or vehicle.
 */
public class JesusCheck implements Check {

    private static final int DEFAULT_MIN_BUFFER_TICKS = 10;
    private static final double DEFAULT_MIN_TRUSTED_TPS = 18.0D;
    private static final int DEFAULT_MAX_TRUSTED_PING_MS = 300;
    private static final int DEFAULT_LEVEL_SCALE_DIVISOR = 5;
    private static final int DEFAULT_MAX_LEVEL_BONUS = 10;
    private static final int DEFAULT_HIGH_SEVERITY_MULTIPLIER = 3;

    private final PluginConfig config;

    public JesusCheck(PluginConfig config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "JesusCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.MOVEMENT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.jesus");
    }

    @Override
    public int getViolationLevel() {
        return 7;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) {
            return Optional.empty();
        }

        if (!data.isOnWater() || isExempt(data)) {
            data.resetWaterWalkBuffer();
            return Optional.empty();
        }

        // Returns without incrementing or resetting, so the water-walk run pauses rather than
        // restarts while TPS or ping is untrusted.
        if (data.getServerTps() < minTrustedTps() || data.getPing() > maxTrustedPingMs()) {
            return Optional.empty();
        }

        data.incrementWaterWalkBuffer();
        int buffer = data.getWaterWalkBuffer();
        int minBuffer = minBufferTicks();
        if (buffer < minBuffer) {
            return Optional.empty();
        }

        CheckViolation violation = buildViolation(data, buffer, minBuffer);
        // The buffer is reset after the violation is built, so the violation's metrics still show
        // the count that triggered it.
        data.resetWaterWalkBuffer();
        return Optional.of(violation);
    }

    /**
     * Any single condition exempts the player: a vehicle, a lily pad, Depth Strider, Dolphin's
     * Grace, Levitation or Slow Falling.
     */
    private boolean isExempt(PlayerData data) {
        return data.isInsideVehicle()
                || data.isOnLilyPad()
                || data.hasDepthStrider()
                || data.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)
                || data.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    private CheckViolation buildViolation(PlayerData data, int buffer, int minBufferTicks) {
        // Example with defaults: base 7, buffer 20 and minimum 10 give a bonus of (20 − 10) / 5 =
        // 2, so the level is 9; HIGH severity needs a buffer of at least 10 × 3 = 30.
        int scaledLevel = getViolationLevel() + levelBonus(buffer, minBufferTicks);
        CheckViolation.Severity severity = isHighSeverity(buffer, minBufferTicks)
                ? CheckViolation.Severity.HIGH
                : CheckViolation.Severity.MEDIUM;

        // A missing location is stored as NaN because Map.of rejects null values.
        Double locationY = data.getLastLocation() != null
                ? data.getLastLocation().getY()
                : null;

        return new CheckViolation(
                getName(),
                getCategory(),
                severity,
                scaledLevel,
                Map.of(
                        "location_y", locationY != null ? locationY : Double.NaN,
                        "ping", data.getPing(),
                        "tps", data.getServerTps(),
                        "buffer_ticks", buffer
                ),
                System.currentTimeMillis()
        );
    }

    private int levelBonus(int buffer, int minBufferTicks) {
        int divisor = config.getInt("movement.jesus.level_scale_divisor", DEFAULT_LEVEL_SCALE_DIVISOR);
        int maxBonus = config.getInt("movement.jesus.max_level_bonus", DEFAULT_MAX_LEVEL_BONUS);
        // The divisor is floored at 1 to avoid division by zero; integer division truncates, and
        // the bonus is capped at maxBonus.
        return Math.min((buffer - minBufferTicks) / Math.max(divisor, 1), maxBonus);
    }

    private boolean isHighSeverity(int buffer, int minBufferTicks) {
        int multiplier = config.getInt("movement.jesus.high_severity_multiplier", DEFAULT_HIGH_SEVERITY_MULTIPLIER);
        return buffer >= minBufferTicks * multiplier;
    }

    private int minBufferTicks() {
        return config.getInt("movement.jesus.min_buffer_ticks", DEFAULT_MIN_BUFFER_TICKS);
    }

    private double minTrustedTps() {
        return config.getDouble("movement.jesus.min_trusted_tps", DEFAULT_MIN_TRUSTED_TPS);
    }

    private int maxTrustedPingMs() {
        return config.getInt("movement.jesus.max_trusted_ping_ms", DEFAULT_MAX_TRUSTED_PING_MS);
    }
}
