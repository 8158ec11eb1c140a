/*
 * Turns the simulation sample stored by MovementListener into a violation once excesses repeat,
 * using a per-player buffer in PlayerData. Settings are read from config on every call. The buffer
 * is reset when the check is disabled, the sample is exempt, TPS is low or ping is high. It drops
 * by one on a clean sample and rises by one on an excess, and a report is made once it reaches the
 * required count.
 */
package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.MovementSimulationSample;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Flags movement whose simulated excess stays above the configured thresholds for several samples. */
public final class MovementSimulationCheck implements Check {
    private final PluginConfig config;

    public MovementSimulationCheck(PluginConfig config) { this.config = config; }

    @Override public String getName() { return "MovementSimulationCheck"; }
    @Override public CheckCategory getCategory() { return CheckCategory.MOVEMENT; }
    @Override public boolean isEnabled() { return config.isCheckEnabled("movement.simulation"); }
    /**
     * This base of 12 is also the starting value of the points formula in handle.
     */
    @Override public int getViolationLevel() { return 12; }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        Settings settings = settings();
        MovementSimulationSample sample = data.getLastMovementSimulation();
        // Any of these conditions resets the buffer, so a lag spike wipes the evidence built up so
        // far.
        if (!isEnabled() || sample.exempt() || data.getServerTps() < settings.minTps()
                || data.getPing() > settings.maxPing()) {
            data.setMovementSimulationBuffer(0);
            return Optional.empty();
        }
        boolean horizontal = sample.horizontalExcess() >= settings.horizontalExcessThreshold();
        boolean vertical = sample.verticalExcess() >= settings.verticalExcessThreshold();
        if (!horizontal && !vertical) {
            // The decay is one per clean sample, floored at 0, so alternating clean and excessive
            // moves never build toward the threshold.
            data.setMovementSimulationBuffer(Math.max(0, data.getMovementSimulationBuffer() - 1));
            return Optional.empty();
        }
        int buffer = data.getMovementSimulationBuffer() + 1;
        data.setMovementSimulationBuffer(buffer);
        // Once the buffer reaches the threshold, every further excessive sample reports again,
        // because the buffer keeps growing.
        if (buffer < settings.requiredBuffer()) return Optional.empty();

        Map<String, Object> metrics = new HashMap<>();
        metrics.put("evidence_family", "movement_kinematics");
        metrics.put("simulation_elapsed_ticks", sample.elapsedTicks());
        metrics.put("horizontal_distance", sample.horizontalDistance());
        metrics.put("horizontal_limit", sample.horizontalLimit());
        metrics.put("horizontal_excess", sample.horizontalExcess());
        metrics.put("vertical_delta", sample.verticalDelta());
        metrics.put("vertical_limit", sample.verticalLimit());
        metrics.put("vertical_excess", sample.verticalExcess());
        metrics.put("expected_air_velocity", sample.expectedAirVelocity());
        metrics.put("horizontal_uncertainty", sample.horizontalUncertainty());
        metrics.put("vertical_uncertainty", sample.verticalUncertainty());
        metrics.put("uncertainty_reasons", sample.uncertaintyReasons());
        metrics.put("simulation_buffer", buffer);
        metrics.put("required_simulation_buffer", settings.requiredBuffer());
        metrics.put("ping", data.getPing());
        metrics.put("tps", data.getServerTps());
        metrics.put("x", data.getLastLocation().getX());
        metrics.put("y", data.getLastLocation().getY());
        metrics.put("z", data.getLastLocation().getZ());
        // A vertical excess decides the severity even when the horizontal excess is also over its
        // threshold.
        CheckViolation.Severity severity = vertical ? CheckViolation.Severity.HIGH : CheckViolation.Severity.MEDIUM;
        // With 6 required and a buffer of 8 on a vertical excess, the points are 12 + 4 + 10 = 26.
        // The cap of 45 is reached at a buffer of 18 with a vertical excess, or 23 without one.
        int points = Math.min(45, getViolationLevel() + (buffer - settings.requiredBuffer()) * 2 + (vertical ? 10 : 0));
        return Optional.of(new CheckViolation(getName(), getCategory(), severity, points, metrics, System.currentTimeMillis()));
    }

    private Settings settings() {
        // Out-of-range config values are clamped to the range, not rejected: buffer-ticks 1
        // becomes 2, and min-tps 25 becomes 20.
        return new Settings(
                clamp(config.getInt("checks.movement.simulation.buffer-ticks", 6), 2, 30),
                clamp(config.getInt("checks.movement.simulation.min-tps", 18), 1, 20),
                clamp(config.getInt("checks.movement.simulation.max-ping", 350), 50, 1000),
                clamp(config.getDouble("checks.movement.simulation.horizontal-excess-blocks", 0.12D), 0.02D, 2.0D),
                clamp(config.getDouble("checks.movement.simulation.vertical-excess-blocks", 0.08D), 0.02D, 2.0D));
    }

    private record Settings(int requiredBuffer, int minTps, int maxPing, double horizontalExcessThreshold,
                            double verticalExcessThreshold) {}

    private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }
    private static double clamp(double value, double minimum, double maximum) { return Math.max(minimum, Math.min(maximum, value)); }
}
