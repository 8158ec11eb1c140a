/*
 * Base for the network checks: it fixes their category to NETWORK and builds the violation each
 * check returns. The metrics map records the measured value, its threshold, the sample count, ping
 * and TPS, and marks the evidence as review-only and not eligible for automatic punishment.
 */
package anticheat.checks.network;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public abstract class PacketCheck implements Check {
    protected final PluginConfig config;

    public PacketCheck(PluginConfig config) {
        this.config = config;
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.NETWORK;
    }

    protected Optional<CheckViolation> createViolation(PlayerData data, String checkName, String metricName,
                                                       double value, double threshold) {
        // For checks that flag on a single window; the sample count is recorded as 1.
        return createViolation(data, checkName, metricName, value, threshold, 1);
    }

    protected Optional<CheckViolation> createViolation(PlayerData data, String checkName, String metricName,
                                                       double value, double threshold, int consecutiveSamples) {
        // Tests isEnabled again here, so a violation is never built for a disabled check, whatever
        // the subclass tested before calling.
        if (!isEnabled()) return Optional.empty();

        Map<String, Object> metrics = new HashMap<>();
        metrics.put(metricName, value);
        metrics.put("threshold", threshold);
        metrics.put("consecutive_samples", consecutiveSamples);
        metrics.put("evidence_family", "network_packet_rate");
        metrics.put("evidence_quality", "heuristic_network_sampling");
        metrics.put("review_only", true);
        metrics.put("auto_punish_eligible", false);
        metrics.put("ping", data.getPing());
        metrics.put("tps", data.getServerTps());

        // Severity is always MEDIUM and the points come from the subclass's getViolationLevel; the
        // correlation step in NetworkListener may later replace both.
        return Optional.of(new CheckViolation(
            checkName,
            getCategory(),
            CheckViolation.Severity.MEDIUM,
            getViolationLevel(),
            metrics,
            System.currentTimeMillis()
        ));
    }
}
