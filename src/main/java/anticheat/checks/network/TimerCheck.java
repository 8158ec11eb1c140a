/*
 * Flags a player whose movement-packet rate, counting only position and look packets, stays above
 * a configured limit over several measurement windows. It keeps the same rising and falling
 * counter as the frequency check, but on its own PlayerData field, so the two checks count
 * independently.
 */
package anticheat.checks.network;

import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Optional;

/**
 * Advanced Timer Check - Detects packet timing manipulation
 */
public class TimerCheck extends PacketCheck {

    public TimerCheck(PluginConfig config) {
        super(config);
    }

    @Override
    public String getName() {
        return "TimerCheck";
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("network.timer");
    }

    @Override
    public int getViolationLevel() {
        return 10;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        Settings settings = settings();
        // With the defaults, a window at 17.5 TPS or 400 ms ping zeroes the counter. The TPS
        // passed in is capped at 20 and min-tps is clamped to 1..20, so a server at full speed
        // never trips the TPS gate.
        if (!isEnabled() || data.getServerTps() < settings.minTps() || data.getPing() > settings.maxPing()) {
            data.setTimerPacketRateBuffer(0);
            return Optional.empty();
        }

        // Timer is represented as an abnormally high movement-packet rate.
        double packetRate = data.getLastMeasuredMovementPacketRate();
        if (packetRate <= settings.threshold()) {
            // Each quiet window takes one off the count instead of clearing it. A player
            // alternating 120 and 90 per second against a limit of 100 goes 1, 0, 1, 0 and never
            // reaches 3.
            data.setTimerPacketRateBuffer(Math.max(0, data.getTimerPacketRateBuffer() - 1));
            return Optional.empty();
        }

        int consecutive = data.getTimerPacketRateBuffer() + 1;
        data.setTimerPacketRateBuffer(consecutive);
        // The count keeps growing past the required number, and each further window above the
        // limit returns a new violation carrying that count.
        if (consecutive < settings.requiredSamples()) return Optional.empty();

        return createViolation(data, getName(), "movement_packet_rate", packetRate, settings.threshold(), consecutive);
    }

    /**
     * Settings are read from config on every call instead of being cached. The limit defaults to
     * 100 per second and is clamped to 40..1000, samples to 2..12, and ping to 50..1000 ms.
     */
    private Settings settings() {
        return new Settings(
            clamp(config.getDouble("checks.network.timer.max-packets-per-second", 100.0), 40.0, 1000.0),
            clamp(config.getInt("checks.network.timer.consecutive-samples", 3), 2, 12),
            clamp(config.getInt("checks.network.timer.min-tps", 18), 1, 20),
            clamp(config.getInt("checks.network.timer.max-ping", 350), 50, 1000)
        );
    }

    private record Settings(double threshold, int requiredSamples, int minTps, int maxPing) {}

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
