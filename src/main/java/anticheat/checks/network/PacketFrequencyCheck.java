/*
 * Flags a player whose total tracked client packet rate stays above a configured limit over
 * several measurement windows. A counter on PlayerData rises by one for each window above the
 * limit and falls by one, never below zero, for each window at or under it, so short bursts fade
 * out. Skipping a window for low TPS or high ping resets the counter to zero. Limits are read from
 * config and clamped on each call.
 */
package anticheat.checks.network;

import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Optional;

/**
 * Advanced Packet Frequency Analyzer
 */
public class PacketFrequencyCheck extends PacketCheck {

    public PacketFrequencyCheck(PluginConfig config) {
        super(config);
    }

    @Override
    public String getName() {
        return "PacketFrequencyCheck";
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("network.packet-frequency");
    }

    @Override
    public int getViolationLevel() {
        return 8;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        Settings settings = settings();
        // Windows measured while the server lags or the ping is high are not used, so the counter
        // is zeroed and the player must build it up again from nothing.
        if (!isEnabled() || data.getServerTps() < settings.minTps() || data.getPing() > settings.maxPing()) {
            data.setPacketFrequencyBuffer(0);
            return Optional.empty();
        }

        // We measure all tracked client packet events, not just movement packets.
        double packetRate = data.getLastMeasuredPacketRate();
        if (packetRate <= settings.threshold()) {
            data.setPacketFrequencyBuffer(Math.max(0, data.getPacketFrequencyBuffer() - 1));
            return Optional.empty();
        }

        // Example with requiredSamples 3 and limit 200: rates 250, 250, 250 give counts 1, 2, 3
        // and a flag on the third, while 250, 150, 250 give 1, 0, 1 and no flag. Once the required
        // count is reached, every further window above the limit flags again with a growing count.
        int consecutive = data.getPacketFrequencyBuffer() + 1;
        data.setPacketFrequencyBuffer(consecutive);
        if (consecutive < settings.requiredSamples()) return Optional.empty();

        return createViolation(data, getName(), "packet_frequency", packetRate, settings.threshold(), consecutive);
    }

    /**
     * Config values out of range are pulled back inside it. For example, a limit of 50 becomes 80
     * and a sample count of 1 becomes 2.
     */
    private Settings settings() {
        return new Settings(
            clamp(config.getDouble("checks.network.packet-frequency.max-packets-per-second", 200.0), 80.0, 2000.0),
            clamp(config.getInt("checks.network.packet-frequency.consecutive-samples", 3), 2, 12),
            clamp(config.getInt("checks.network.packet-frequency.min-tps", 18), 1, 20),
            clamp(config.getInt("checks.network.packet-frequency.max-ping", 350), 50, 1000)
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
