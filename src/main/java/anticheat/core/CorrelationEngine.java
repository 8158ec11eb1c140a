package anticheat.core;

import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Correlates multiple suspicious detections to identify real cheaters.
 * Escalates a violation when multiple distinct checks trigger together within a time window.
 * 
 * A legitimate player might spike one check (e.g., client lag causing speed spike),
 * while cheating typically shows up across multiple categories.
 */
public class CorrelationEngine {
    
    /**
     * One history per player. Entries are only removed by clearHistory, and old violations are
     * pruned only when the next analyze call for that player runs.
     */
    private final Map<UUID, PlayerViolationHistory> historyMap = new ConcurrentHashMap<>();
    private final boolean enabled;
    private final int windowSeconds;
    private final int minCorrelatedViolations;
    private final int minDistinctChecks;
    private final int minDistinctCategories;
    private final double categoryDiversityBonus;
    private final long sameCheckCooldownMillis;
    
    /**
     * Result of a correlation analysis.
     */
    public record CorrelatedViolation(
        CheckViolation originalViolation,
        int correlatedPoints,
        CheckViolation.Severity escalatedSeverity,
        double correlationScore,
        int violationCount,
        int distinctCheckCount
    ) {}
    
    /**
     * Tracks violations for a player within a time window.
     */
    private static class PlayerViolationHistory {
        private final List<CheckViolation> violations = new ArrayList<>();
        private final Map<String, Long> lastIndependentSignalByCheck = new HashMap<>();

        /**
         * Within the cooldown the same evidence key is not counted again, so one repeating check
         * cannot satisfy the count thresholds alone. Example: with a 1500 ms cooldown, hits at 0
         * ms and 1000 ms count once, and a hit at 1600 ms counts again.
         */
        public synchronized boolean addIndependentViolation(CheckViolation violation, long sameCheckCooldownMillis) {
            String evidenceKey = evidenceKey(violation);
            // The default of 0 lets the first violation for a key pass whenever its timestamp is
            // at least the cooldown.
            long previous = lastIndependentSignalByCheck.getOrDefault(evidenceKey, 0L);
            if (violation.timestamp() - previous < sameCheckCooldownMillis) {
                return false;
            }

            violations.add(violation);
            lastIndependentSignalByCheck.put(evidenceKey, violation.timestamp());
            return true;
        }
        
        public synchronized List<CheckViolation> getRecentViolations() {
            return new ArrayList<>(violations);
        }
        
        public synchronized int getDistinctCheckCount() {
            Set<String> checks = new HashSet<>();
            for (CheckViolation violation : violations) {
                checks.add(evidenceKey(violation));
            }
            return checks.size();
        }
        
        public synchronized int getDistinctCategoryCount() {
            Set<CheckCategory> categories = new HashSet<>();
            for (CheckViolation v : violations) {
                categories.add(v.category());
            }
            return categories.size();
        }

        // Violations sharing an evidence family count as one independent signal
        private String evidenceKey(CheckViolation violation) {
            // A non-blank string "evidence_family" metric groups several checks under one key, so
            // they count as a single distinct check; otherwise the check name is used.
            Object family = violation.metrics().get("evidence_family");
            if (family instanceof String value && !value.isBlank()) {
                return "family:" + value;
            }
            return "check:" + violation.checkName();
        }
        
        public synchronized void cleanOldViolations(int windowSeconds) {
            // The window is measured against the wall clock, so violation timestamps are expected
            // to be in epoch milliseconds.
            long cutoff = System.currentTimeMillis() - (windowSeconds * 1000L);
            violations.removeIf(v -> v.timestamp() < cutoff);
            // Cooldown entries older than the window are dropped too, so a key whose last signal
            // has aged out starts fresh.
            lastIndependentSignalByCheck.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        }
    }

    public CorrelationEngine(PlayerDataManager dataManager, PluginConfig config) {
        this.enabled = config.getBoolean("correlation.enabled", true);
        // Config values are clamped so a misconfigured file cannot disable the thresholds. For
        // example, a min-correlated-violations of 1 becomes 3.
        this.windowSeconds = clamp(config.getInt("correlation.window-seconds", 60), 10, 300);
        this.minCorrelatedViolations = clamp(config.getInt("correlation.min-correlated-violations", 3), 3, 10);
        this.minDistinctChecks = clamp(config.getInt("correlation.min-distinct-checks", 3), 3, 10);
        this.minDistinctCategories = clamp(config.getInt("correlation.min-distinct-categories", 2), 2, 4);
        this.categoryDiversityBonus = clamp(config.getDouble("correlation.category-diversity-bonus", 1.5), 1.0, 3.0);
        this.sameCheckCooldownMillis = clamp(config.getInt("correlation.same-check-cooldown-millis", 1500), 250, 10000);
    }
    
    /**
     * Analyzes a new violation to determine if it should be escalated based on correlation.
     * 
     * @param violation The new violation
     * @param playerUuid The player
     * @return Optional correlation result if escalation is warranted
     */
    public Optional<CorrelatedViolation> analyze(CheckViolation violation, UUID playerUuid) {
        if (!enabled) {
            return Optional.empty();
        }

        PlayerViolationHistory history = historyMap.computeIfAbsent(playerUuid, ignored -> new PlayerViolationHistory());
        // Pruning happens before adding, so the counts below cover only the current window plus
        // the new violation.
        history.cleanOldViolations(windowSeconds);
        
        // A violation suppressed by the cooldown never escalates, even if the history already
        // meets every threshold.
        if (!history.addIndependentViolation(violation, sameCheckCooldownMillis)) {
            return Optional.empty();
        }
        List<CheckViolation> recent = history.getRecentViolations();
        
        // Not enough violations to trigger correlation
        if (recent.size() < minCorrelatedViolations) {
            return Optional.empty();
        }
        
        // Check if we have enough distinct checks and categories.
        int distinctChecks = history.getDistinctCheckCount();
        // The counts are taken in separate locked calls, so another thread adding in between can
        // make them differ slightly from the recent list.
        int distinctCategories = history.getDistinctCategoryCount();
        
        if (distinctChecks < minDistinctChecks || distinctCategories < minDistinctCategories) {
            return Optional.empty();
        }
        
        // Calculate correlation score
        double correlationScore = calculateCorrelationScore(recent);
        
        // Reaching this point needs at least 2 categories, so the score is at least 1.0 × the
        // diversity bonus. With the bonus clamped to 1.0 the score can sit at exactly 1.0 and is
        // rejected.
        if (correlationScore <= 1.0) {
            return Optional.empty(); // Not significantly correlated
        }
        
        // Escalate severity
        CheckViolation.Severity escalatedSeverity = escalateSeverity(violation.severity());
        // Points never drop below the original. Example: 4 points × 1.5 rounds to 6.
        int correlatedPoints = Math.max(violation.points(), (int) Math.round(violation.points() * correlationScore));
        
        return Optional.of(new CorrelatedViolation(
            violation,
            correlatedPoints,
            escalatedSeverity,
            correlationScore,
            recent.size(),
            distinctChecks
        ));
    }
    
    /**
     * Calculates a correlation score indicating how strongly the violations cluster.
     * Higher score = more suspicious.
     */
    private double calculateCorrelationScore(List<CheckViolation> violations) {
        // Example with defaults: 5 violations gives 1.0 + 2 × 0.15 = 1.3, and × 1.5 diversity
        // gives 1.95.
        double score = 1.0;
        
        // Bonus for more violations
        score += (violations.size() - minCorrelatedViolations) * 0.15;
        
        // Bonus for category diversity.
        Set<CheckCategory> categories = new HashSet<>();
        for (CheckViolation violation : violations) {
            categories.add(violation.category());
        }
        if (categories.size() > 1) {
            score *= categoryDiversityBonus;
        } else {
            // This branch applies only when every violation shares one category, which analyze
            // already rejects because at least 2 categories are required.
            score *= 1.1;
        }
        
        // The cap keeps escalated points at or below 3 times the original violation's points.
        return Math.min(score, 3.0); // Cap at 3x
    }
    
    /**
     * Escalates violation severity.
     */
    private CheckViolation.Severity escalateSeverity(CheckViolation.Severity original) {
        return switch (original) {
            case LOW -> CheckViolation.Severity.MEDIUM;
            case MEDIUM -> CheckViolation.Severity.HIGH;
            case HIGH -> CheckViolation.Severity.CRITICAL;
            // CRITICAL is the top level, so it stays unchanged rather than wrapping.
            case CRITICAL -> CheckViolation.Severity.CRITICAL;
        };
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
    
    /**
     * Clears violation history for a player.
     */
    public void clearHistory(UUID playerUuid) {
        historyMap.remove(playerUuid);
    }
}
