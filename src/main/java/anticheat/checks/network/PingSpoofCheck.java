package anticheat.checks.network;

import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Optional;

/**
 * Detects ping manipulation and spoofing
 */
public class PingSpoofCheck extends PacketCheck {

    private static final int MIN_HEARTBEATS = 3;
    private static final double MAX_DELTA_VARIANCE = 0.10;

    public PingSpoofCheck(PluginConfig config) {
        super(config);
    }

    @Override
    public String getName() {
        return "PingSpoofCheck";
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("network.ping-spoof");
    }

    @Override
    public int getViolationLevel() {
        return 15;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) return Optional.empty();

        // Simple heuristic: an implausible ping value combined with noticeable movement speed
        int ping = data.getPing();
        double speed = data.getLastMeasuredSpeedBps();

        // If speed > threshold but ping is non-positive, flag
        if (ping <= 0 && speed > 5.0) {
            // The reported value is ping plus speed, compared against a variance constant rather
            // than a ping or speed limit. For example, ping 0 and speed 6.2 report 6.2.
            return createViolation(data, getName(), "ping_spoof_score", ping + speed, MAX_DELTA_VARIANCE);
        }

        return Optional.empty();
    }
}
