/*
 * Flags a player whose recent mining holds many rare ores broken while concealed, packed into a
 * short span, by pulling the player's mining samples for a time window and passing them to
 * XRayPattern.analyze. Settings are rebuilt from config and clamped on every handle call. Before
 * the analysis it gives up when the check is off, TPS is under the minimum, ping is over the
 * maximum, or the last alert is still inside the cooldown. A suspicious result stores the alert
 * time, which starts the next cooldown, and returns a MEDIUM violation with a metrics map.
 */
package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Estima patrones de mineria sospechosos (XRay) basados en la frecuencia absoluta y
 * relativa (ratio) de menas raras ocultas respecto a los bloques extraidos.
 */
public class XRayCheck implements Check {
    
    private final PluginConfig config;
    
    public XRayCheck(PluginConfig config) {
        this.config = config;
    }
    
    @Override
    public String getName() {
        return "XRayCheck";
    }
    
    @Override
    public CheckCategory getCategory() {
        return CheckCategory.INTERACTION;
    }
    
    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.xray");
    }
    
    @Override
    public int getViolationLevel() {
        return 12;
    }
    
    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        Settings settings = settings();
        // These early exits change no player state, so a lagging server or player never starts or
        // extends a cooldown.
        if (!isEnabled() || data.getServerTps() < settings.minTps() || data.getPing() > settings.maxPing()) {
            return Optional.empty();
        }

        long now = System.currentTimeMillis();
        // With the default 300 seconds the cooldown is 300000 ms, so after an alert at time T
        // every call before T + 300000 returns empty without analysing.
        if (now - data.getLastXrayAlertMillis() < settings.alertCooldownMillis()) {
            return Optional.empty();
        }

        // The samples are already cut at the same window start, and analyze filters again by both
        // the window start and now.
        XRayPattern.Analysis analysis = XRayPattern.analyze(
            data.getMiningSamplesSince(now - settings.windowMillis()),
            now,
            new XRayPattern.Settings(
                settings.windowMillis(),
                settings.minBlocks(),
                settings.minConcealedRareOres(),
                settings.minConcealedRareRatio(),
                settings.maxRareOreSpanMillis()
            )
        );
        if (!analysis.suspicious()) {
            return Optional.empty();
        }

        // Only suspicious results record the alert time, so analyses that find nothing never delay
        // a later alert.
        data.setLastXrayAlertMillis(now);
        Map<String, Object> metrics = new HashMap<>();
        metrics.put("pattern", "concealed_rare_ore_burst");
        // Integer division is exact here because the window is a whole number of seconds times
        // 1000.
        metrics.put("window_seconds", settings.windowMillis() / 1000L);
        metrics.put("blocks_broken", analysis.blocks());
        metrics.put("rare_ores_broken", analysis.rareOres());
        metrics.put("concealed_rare_ores", analysis.concealedRareOres());
        metrics.put("concealed_rare_ratio", analysis.concealedRareRatio());
        metrics.put("required_concealed_rare_ratio", settings.minConcealedRareRatio());
        metrics.put("rare_ore_burst_span_seconds", analysis.burstSpanMillis() / 1000.0);
        metrics.put("last_rare_ore", analysis.lastConcealedRareMaterial());
        metrics.put("concealed_rare_ore_breakdown", analysis.concealedRareOreBreakdown());
        metrics.put("ping", data.getPing());
        metrics.put("tps", data.getServerTps());
        // The level is always the fixed value from getViolationLevel, not one that grows with
        // repeated alerts.
        return Optional.of(new CheckViolation(
            getName(),
            getCategory(),
            CheckViolation.Severity.MEDIUM,
            getViolationLevel(),
            metrics,
            now
        ));
    }

    /**
     * Each key is clamped to a range before use, and the time values are turned into milliseconds
     * afterwards; for example a window-seconds of 30 becomes 120 and then 120000 ms, and a ratio
     * of 0.9 becomes 0.80.
     */
    private Settings settings() {
        return new Settings(
            clamp(config.getInt("checks.movement.xray.window-seconds", 600), 120, 3600) * 1000L,
            clamp(config.getInt("checks.movement.xray.min-blocks", 100), 60, 2000),
            clamp(config.getInt("checks.movement.xray.min-concealed-rare-ores", 8), 6, 200),
            clamp(config.getDouble("checks.movement.xray.min-concealed-rare-ratio", 0.08), 0.04, 0.80),
            clamp(config.getInt("checks.movement.xray.max-rare-ore-span-seconds", 240), 60, 1800) * 1000L,
            clamp(config.getInt("checks.movement.xray.alert-cooldown-seconds", 300), 60, 3600) * 1000L,
            clamp(config.getInt("checks.movement.xray.min-tps", 19), 18, 20),
            clamp(config.getInt("checks.movement.xray.max-ping", 220), 50, 400)
        );
    }

    private record Settings(
        long windowMillis,
        int minBlocks,
        int minConcealedRareOres,
        double minConcealedRareRatio,
        long maxRareOreSpanMillis,
        long alertCooldownMillis,
        int minTps,
        int maxPing
    ) {}

    /**
     * For example clamp(5000, 60, 2000) gives 2000; every call site passes a minimum no larger
     * than its maximum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
