package anticheat.player;

import java.util.UUID;

/**
 * One online player's live figures for the dashboard snapshot. The boxed values are null when there
 * is nothing measured to report.
 */
public record LivePlayerTelemetry(
        UUID playerUuid,
        String playerName,
        int ping,
        int combatClicksPerSecond,
        double movementSpeedBps,
        double serverTps,
        Double lastReachDistance,
        Double packetRatePerSecond,
        Double movementPacketRatePerSecond,
        Double movementHorizontalExcess,
        Double movementVerticalExcess,
        String clientBrand
) {
}
