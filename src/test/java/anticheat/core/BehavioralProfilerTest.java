/*
 * Feeds BehavioralProfiler speed samples for one player and checks its anomaly score and when a
 * violation counts as anomalous. The profile is built through updateProfile, and the per-check
 * violation counts through recordViolation, both keyed by the same UUID.
 */
package anticheat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.player.PlayerData;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BehavioralProfilerTest {
    private final BehavioralProfiler profiler = new BehavioralProfiler();
    private final UUID uuid = UUID.randomUUID();
    private final PlayerData data = new PlayerData(new Player(uuid, "Profiled", new Location(new World(), 0, 64, 0, 0, 0)));
    private final CheckViolation violation = new CheckViolation("AntiSpeedCheck", CheckCategory.MOVEMENT,
            CheckViolation.Severity.LOW, 1, Map.of(), 0L);

    /** Speeds 4 and 6 in turn: a baseline of 5 blocks per second with a deviation of 1. */
    private void baseline(int samples) {
        for (int i = 0; i < samples; i++) {
            data.setLastMeasuredSpeedBps(i % 2 == 0 ? 4 : 6);
            profiler.updateProfile(uuid, data);
        }
    }

    @Test
    void judgesNothingBeforeTenSamples() {
        baseline(9);
        data.setLastMeasuredSpeedBps(50);
        // Nine samples are one short of ten, so even 50 blocks a second scores 0.
        assertEquals(0.0, profiler.getAnomalyScore(uuid, data));
        assertFalse(profiler.isAnomalous(uuid, violation, data));
    }

    @Test
    void anomalousOnlyWhileTheCheckIsRareForThePlayer() {
        baseline(10);
        data.setLastMeasuredSpeedBps(12);
        // Speed 12 is 7 deviations above the mean of 5, and the expected score is 7 * 0.4.
        assertEquals(7 * 0.4, profiler.getAnomalyScore(uuid, data), 1e-9);
        // After ten NoFallCheck records, one AntiSpeedCheck record is rare among the player's
        // violations, so the check counts as anomalous. A second record makes it common enough
        // that it no longer does.
        for (int i = 0; i < 10; i++) profiler.recordViolation(uuid, "NoFallCheck");
        profiler.recordViolation(uuid, "AntiSpeedCheck");
        assertTrue(profiler.isAnomalous(uuid, violation, data));
        profiler.recordViolation(uuid, "AntiSpeedCheck");
        assertFalse(profiler.isAnomalous(uuid, violation, data));
    }
}
