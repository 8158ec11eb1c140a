/*
 * Feeds CorrelationEngine violations for one player and checks when it escalates them. It returns
 * a CorrelatedViolation only once enough distinct checks across categories have occurred. The
 * tests pin down the escalated severity, the correlation score, the point total and the counted
 * violations. The plugin points at a folder with no config, so every threshold is the engine
 * default.
 */
package anticheat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.checks.CheckViolation.Severity;
import anticheat.config.PluginConfig;
import anticheat.core.CorrelationEngine.CorrelatedViolation;
import anticheat.player.PlayerDataManager;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;

/** CorrelationEngine with its default thresholds (no config file). */
class CorrelationEngineTest {
    private final UUID player = UUID.randomUUID();
    private final long now = System.currentTimeMillis();
    private final CorrelationEngine engine;

    CorrelationEngineTest() {
        AntiCheatPlugin plugin = new AntiCheatPlugin();
        plugin.init(null, new PluginDescriptionFile(Map.of("name", "AntiCheat")), new File("unconfigured"));
        engine = new CorrelationEngine(new PlayerDataManager(), new PluginConfig(plugin));
    }

    private Optional<CorrelatedViolation> analyze(String check, CheckCategory category, long at, Map<String, Object> metrics) {
        // Each helper violation is LOW, worth 4 points, and dated now unless a time is given.
        return engine.analyze(new CheckViolation(check, category, Severity.LOW, 4, metrics, at), player);
    }

    private Optional<CorrelatedViolation> analyze(String check, CheckCategory category) {
        return analyze(check, category, now, Map.of());
    }

    @Test
    void escalatesOnlyOnceThreeDistinctChecksSpanTwoCategories() {
        assertTrue(analyze("A", CheckCategory.COMBAT).isEmpty());
        assertTrue(analyze("B", CheckCategory.COMBAT).isEmpty());
        assertTrue(analyze("C", CheckCategory.COMBAT).isEmpty());
        // Three combat checks alone give nothing, and the fourth, in a second category, escalates.
        // The expected points come from 4 * 1.725 = 6.9, which comes out as 7.
        CorrelatedViolation escalated = analyze("D", CheckCategory.MOVEMENT).orElseThrow();
        assertEquals(Severity.MEDIUM, escalated.escalatedSeverity());
        assertEquals((1.0 + 0.15) * 1.5, escalated.correlationScore(), 1e-9);
        assertEquals(7, escalated.correlatedPoints());
    }

    @Test
    void repeatsWithinTheCooldownAndOneEvidenceFamilyCountOnce() {
        assertTrue(analyze("A", CheckCategory.COMBAT, now, Map.of()).isEmpty());
        // Check A repeated one second later, inside the cooldown, is not counted a second time.
        assertTrue(analyze("A", CheckCategory.COMBAT, now + 1000, Map.of()).isEmpty());
        assertTrue(analyze("B", CheckCategory.MOVEMENT, now, Map.of("evidence_family", "shared")).isEmpty());
        // B and C share an evidence family, so they count as one.
        assertTrue(analyze("C", CheckCategory.MOVEMENT, now + 2000, Map.of("evidence_family", "shared")).isEmpty());
        assertEquals(4, analyze("D", CheckCategory.COMBAT).orElseThrow().violationCount());
    }

    @Test
    void criticalStaysCriticalAndPointsAreCappedAtThreeTimes() {
        // Nine checks, A to I, alternate between categories by the parity of their char code. 'A'
        // is 65, which is odd, so A is MOVEMENT.
        for (char check = 'A'; check < 'J'; check++) {
            analyze(String.valueOf(check), check % 2 == 0 ? CheckCategory.COMBAT : CheckCategory.MOVEMENT);
        }
        // A CRITICAL violation keeps its severity. With this many checks the score reaches its 3.0
        // cap, giving 10 * 3 = 30 points.
        CorrelatedViolation capped = engine.analyze(
                new CheckViolation("J", CheckCategory.NETWORK, Severity.CRITICAL, 10, Map.of(), now), player).orElseThrow();
        assertEquals(Severity.CRITICAL, capped.escalatedSeverity());
        assertEquals(3.0, capped.correlationScore());
        assertEquals(30, capped.correlatedPoints());
    }
}
