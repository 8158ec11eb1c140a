/*
 * Builds lists of mining samples and passes them to XRayPattern.analyze: plain stone a second
 * before NOW, then concealed diamond ore at chosen times. It checks when a burst is judged
 * suspicious and what the analysis reports.
 */
package anticheat.checks.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.player.MiningSample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** XRayCheck's defaults: 600 s window, 100 blocks, 8 concealed rare ores, ratio 0.08, 240 s span. */
class XRayPatternTest {
    private static final XRayPattern.Settings SETTINGS = new XRayPattern.Settings(600_000, 100, 8, 0.08, 240_000);
    /**
     * A fixed clock far past the 600 s window, so no sample time goes below zero.
     */
    private static final long NOW = 10_000_000L;

    /** Plain blocks a second ago, then concealed diamonds from the given time on, spacing apart. */
    private static XRayPattern.Analysis analyze(int plain, int concealed, long firstConcealed, long spacing) {
        List<MiningSample> samples = new ArrayList<>();
        for (int i = 0; i < plain; i++) samples.add(new MiningSample(NOW - 1000, "STONE", false, false));
        for (int i = 0; i < concealed; i++) {
            samples.add(new MiningSample(firstConcealed + i * spacing, "DIAMOND_ORE", true, true));
        }
        return XRayPattern.analyze(samples, NOW, SETTINGS);
    }

    @Test
    void burstOfConcealedRareOresIsSuspicious() {
        // 92 + 8 = 100 blocks meets the block minimum, and 8 / 100 gives the 0.08 ratio. Eight
        // ores a second apart span 7 * 1000 = 7000 ms.
        XRayPattern.Analysis analysis = analyze(92, 8, NOW - 8000, 1000);
        assertTrue(analysis.suspicious());
        assertEquals(0.08, analysis.concealedRareRatio(), 1e-9);
        assertEquals(7000, analysis.burstSpanMillis());
        assertEquals(Map.of("DIAMOND_ORE", 8), analysis.concealedRareOreBreakdown());
    }

    @Test
    void oresOutsideTheWindowTooFewForTheRatioOrTooSpreadOutAreNot() {
        // These ores start 700 s ago, outside the 600 s window.
        assertFalse(analyze(92, 8, NOW - 700_000, 1000).suspicious());
        // 108 blocks give 8 / 108, about 0.074, which is below 0.08.
        assertFalse(analyze(100, 8, NOW - 8000, 1000).suspicious());
        // Ores 40 s apart span 7 * 40000 = 280000 ms, longer than the 240 s limit.
        assertFalse(analyze(92, 8, NOW - 300_000, 40_000).suspicious());
    }
}
