/*
 * Scores a list of mining samples with no state of its own: within the window [now - windowMillis,
 * now] it counts every broken block, the rare ores among them, and the rare ores that were
 * concealed. A result is suspicious only when all four limits hold at once: block count, concealed
 * rare ore count, concealed share of all blocks, and time from the first to the last concealed
 * rare ore. The Analysis record returns those figures, the last concealed material and a count per
 * material.
 */
package anticheat.checks.movement;

import anticheat.player.MiningSample;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure class logic used to calculate mining behaviors and statistically evaluate X-Ray mechanics.
 */
public final class XRayPattern {
    private XRayPattern() {}

    public static Analysis analyze(List<MiningSample> samples, long now, Settings settings) {
        long cutoff = now - settings.windowMillis();
        int blocks = 0;
        int rareOres = 0;
        int concealedRareOres = 0;
        // A value of 0 means no concealed rare ore has been seen yet.
        long firstConcealedRareAt = 0L;
        long lastConcealedRareAt = 0L;
        String lastConcealedRareMaterial = "UNKNOWN";
        Map<String, Integer> concealedRareOreBreakdown = new HashMap<>();

        for (MiningSample sample : samples) {
            // Both ends of the window are inclusive; samples stamped after now are skipped.
            if (sample.brokenAtMillis() < cutoff || sample.brokenAtMillis() > now) {
                continue;
            }
            blocks++;
            if (!sample.rareOre()) {
                continue;
            }
            rareOres++;
            if (!sample.concealed()) {
                continue;
            }
            concealedRareOres++;
            concealedRareOreBreakdown.merge(sample.materialName(), 1, Integer::sum);
            // First and last follow list order, so the span is the true time range only when
            // samples are ordered by time.
            if (firstConcealedRareAt == 0L) {
                firstConcealedRareAt = sample.brokenAtMillis();
            }
            lastConcealedRareAt = sample.brokenAtMillis();
            lastConcealedRareMaterial = sample.materialName();
        }

        // For example 120 blocks with 10 concealed rare ores give about 0.083, which meets the
        // default 0.08.
        double concealedRatio = blocks == 0 ? 0.0 : (double) concealedRareOres / blocks;
        // With fewer than two concealed rare ores the span is Long.MAX_VALUE, so the span test can
        // never pass.
        long burstSpanMillis = concealedRareOres < 2 ? Long.MAX_VALUE : lastConcealedRareAt - firstConcealedRareAt;
        boolean suspicious = blocks >= settings.minBlocks()
            && concealedRareOres >= settings.minConcealedRareOres()
            && concealedRatio >= settings.minConcealedRareRatio()
            && burstSpanMillis <= settings.maxRareOreSpanMillis();

        return new Analysis(
            suspicious,
            blocks,
            rareOres,
            concealedRareOres,
            concealedRatio,
            burstSpanMillis,
            lastConcealedRareMaterial,
            Map.copyOf(concealedRareOreBreakdown)
        );
    }

    public record Settings(
        long windowMillis,
        int minBlocks,
        int minConcealedRareOres,
        double minConcealedRareRatio,
        long maxRareOreSpanMillis
    ) {}

    public record Analysis(
        boolean suspicious,
        int blocks,
        int rareOres,
        int concealedRareOres,
        double concealedRareRatio,
        long burstSpanMillis,
        String lastConcealedRareMaterial,
        Map<String, Integer> concealedRareOreBreakdown
    ) {}
}
