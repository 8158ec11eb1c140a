/*
 * On each melee hit dealt by a player, stores the current ping, TPS, click time, rotation change,
 * hitbox geometry and reach in PlayerData, updates the behavioural profile, and then runs five
 * combat checks in a fixed order. The state is written before any check runs because the checks
 * read it from PlayerData. runAndReport drops results for exempt players, adds metrics (evidence
 * labels, anomaly scores and the hit snapshot) to a copy, and asks the correlation engine about
 * the result. It then sends either that copy or an escalated one through the offline-buffered API
 * path. Arm-swing events reset the counter of attacks made without a swing.
 */
package anticheat.checks.combat;

import anticheat.api.ApiClient;
import anticheat.checks.Check;
import anticheat.checks.CheckViolation;
import anticheat.core.AntiCheatPlugin;
import anticheat.core.BehavioralProfiler;
import anticheat.core.CorrelationEngine;
import anticheat.player.HitboxSample;
import anticheat.player.PlayerData;
import anticheat.player.PlayerDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Central combat event listener.
 *
 * <p>Handles {@link EntityDamageByEntityEvent} (melee attacks) and
 * {@link PlayerAnimationEvent} (arm swings) to populate per-player combat state
 * in {@link PlayerData}, then delegates evaluation to all registered combat checks.</p>
 *
 * <h3>Signal pipeline</h3>
 * <ol>
 *   <li>Raw combat data recorded in {@link PlayerData} at hit time.</li>
 *   <li>Each check is evaluated via {@link #runAndReport(Check, Player, PlayerData)}.</li>
 *   <li>Structured metrics are built with evidence family, quality, and review-only flag.</li>
 *   <li>The behavioral baseline anomaly score and correlation engine enrich the violation.</li>
 *   <li>All combat signals are routed via {@link ApiClient#sendViolationWithOfflineBuffer}.</li>
 * </ol>
 */
public class CombatListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final PlayerDataManager dataManager;
    private final ApiClient apiClient;
    private final CorrelationEngine correlationEngine;
    private final BehavioralProfiler behavioralProfiler;

    private final ReachCheck reachCheck;
    private final KillAuraCheck killAuraCheck;
    private final AutoClickerCheck autoClickerCheck;
    private final HitboxCheck hitboxCheck;
    private final SwingCheck swingCheck;

    public CombatListener(
            AntiCheatPlugin plugin,
            PlayerDataManager dataManager,
            ApiClient apiClient,
            CorrelationEngine correlationEngine,
            BehavioralProfiler behavioralProfiler,
            ReachCheck reachCheck,
            KillAuraCheck killAuraCheck,
            AutoClickerCheck autoClickerCheck,
            HitboxCheck hitboxCheck,
            SwingCheck swingCheck) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.apiClient = apiClient;
        this.correlationEngine = correlationEngine;
        this.behavioralProfiler = behavioralProfiler;
        this.reachCheck = reachCheck;
        this.killAuraCheck = killAuraCheck;
        this.autoClickerCheck = autoClickerCheck;
        this.hitboxCheck = hitboxCheck;
        this.swingCheck = swingCheck;
    }

    /**
     * Cancelled hits are skipped, so they record no click, rotation or reach.
     */
    @EventHandler(ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only hits whose damager is a Player are evaluated.
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }

        PlayerData data = dataManager.getOrCreate(attacker);
        data.setPing(attacker.getPing());
        data.setServerTps(currentTps());

        long now = System.currentTimeMillis();
        // Recorded before the checks so this hit counts toward clicksInLastSecond; clicks are
        // recorded only on hits, never on swings.
        data.recordClick(now);

        float yaw = attacker.getLocation().getYaw();
        float pitch = attacker.getLocation().getPitch();
        // The sum of the wrapped yaw and pitch changes since the rotation stored at the previous
        // attack.
        double rotationChange = angularDelta(data.getLastYaw(), yaw) + angularDelta(data.getLastPitch(), pitch);
        data.setLastRotationChangeDegrees(rotationChange);
        data.setLastRotation(yaw, pitch);

        BoundingBox targetBox = event.getEntity().getBoundingBox();

        Location eye = attacker.getEyeLocation();
        Vector direction = eye.getDirection();

        // Captures eye position, look direction and the target's box at the moment of the hit.
        data.setLastHitboxSample(new HitboxSample(
            now,
            eye.getX(), eye.getY(), eye.getZ(),
            direction.getX(), direction.getY(), direction.getZ(),
            targetBox.getMinX(), targetBox.getMinY(), targetBox.getMinZ(),
            targetBox.getMaxX(), targetBox.getMaxY(), targetBox.getMaxZ(),
            event.getEntity().getType().name()
        ));

        double distance = ReachGeometry.pointToBoxDistance(
            eye.getX(), eye.getY(), eye.getZ(),
            targetBox.getMinX(), targetBox.getMinY(), targetBox.getMinZ(),
            targetBox.getMaxX(), targetBox.getMaxY(), targetBox.getMaxZ()
        );
        data.setLastReachDistance(distance);
        data.setLastTargetDistance(attacker.getLocation().distance(event.getEntity().getLocation()));
        data.setLastTargetEntityType(event.getEntity().getType().name());
        // Incremented on every attack and zeroed by onPlayerAnimation.
        data.incrementAttacksWithoutSwing();

        // The profile is updated before the checks run, so scores requested in runAndReport
        // already include this hit.
        behavioralProfiler.updateProfile(attacker.getUniqueId(), data);

        // Each check is evaluated and reported independently; a violation from one does not stop
        // the others from running.
        runAndReport(reachCheck, attacker, data);
        runAndReport(killAuraCheck, attacker, data);
        runAndReport(autoClickerCheck, attacker, data);
        runAndReport(hitboxCheck, attacker, data);
        runAndReport(swingCheck, attacker, data);
    }

    @EventHandler
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        PlayerData data = dataManager.getOrCreate(event.getPlayer());
        // An arm swing resets the counter of attacks made since the last swing.
        data.setAttacksWithoutSwing(0);
    }

    private double angularDelta(float first, float second) {
        // Wraps the difference into 0–180 degrees: for example, 350 and 10 give 340, which becomes
        // 20.
        double delta = Math.abs(first - second) % 360.0;
        return delta > 180.0 ? 360.0 - delta : delta;
    }

    /**
     * Maps each combat check name to its evidence family ID for dashboard grouping.
     */
    private String evidenceFamilyFor(String checkName) {
        // Unlisted names fall back to a lower-cased form, so "FooCheck" becomes "combat_foocheck";
        // putIfAbsent below keeps any family the check already supplied.
        return switch (checkName) {
            case "ReachCheck"      -> "combat_reach";
            case "KillAuraCheck"   -> "combat_rotation";
            case "AutoClickerCheck"-> "combat_click_timing";
            case "HitboxCheck"     -> "combat_hitbox";
            case "SwingCheck"      -> "combat_swing";
            default                -> "combat_" + checkName.toLowerCase();
        };
    }

    private double currentTps() {
        try {
            // Uses the first element of getTPS, capped at 20. Any Throwable, including a missing
            // method on a server API that lacks getTPS, yields 20.
            return Math.min(20.0, plugin.getServer().getTPS()[0]);
        } catch (Throwable ignored) {
            return 20.0;
        }
    }

    private void runAndReport(Check check, Player player, PlayerData data) {
        Optional<CheckViolation> violation = check.handle(data);
        if (violation.isEmpty()) {
            return;
        }

        CheckViolation raw = violation.get();

        // Honour exemptions before any processing
        if (plugin.isPlayerExemptFromCheck(player, raw.checkName())) {
            // Exemption is checked after handle, so the check's buffer and level in PlayerData
            // still change for exempt players.
            return;
        }

        // Enrich with behavioral + correlation context
        double anomalyScore = behavioralProfiler.getAnomalyScore(player.getUniqueId(), data);
        // Both scores are read before recordViolation adds this check to the profiler.
        boolean anomalous = behavioralProfiler.isAnomalous(player.getUniqueId(), raw, data);
        behavioralProfiler.recordViolation(player.getUniqueId(), raw.checkName());

        // Build structured metrics with evidence labels.
        // checkName, category, and severity are on CheckViolation — not in metrics.
        Map<String, Object> rawMetrics = new HashMap<>(raw.metrics());
        // The metrics are copied first because a check may return an unmodifiable map, such as
        // Map.of in AutoClickerCheck, which would throw on put.
        rawMetrics.putIfAbsent("evidence_family", evidenceFamilyFor(raw.checkName()));
        rawMetrics.put("evidence_quality", "heuristic");
        // Every combat report is marked as heuristic, review-only and not eligible for automatic
        // punishment.
        rawMetrics.put("review_only", true);
        rawMetrics.put("auto_punish_eligible", false);
        rawMetrics.put("behavioral_anomaly_score", anomalyScore);
        rawMetrics.put("behavioral_baseline_anomalous", anomalous);
        // The hit snapshot is added to every combat report and overwrites any same-named keys the
        // check supplied, such as ping and tps.
        rawMetrics.put("combat_reach", data.getLastReachDistance());
        rawMetrics.put("rotation_change", data.getLastRotationChangeDegrees());
        rawMetrics.put("clicks_per_second", data.clicksInLastSecond());
        rawMetrics.put("ping", data.getPing());
        rawMetrics.put("tps", data.getServerTps());

        // Rebuild with enriched metrics (CheckViolation is a record — immutable)
        CheckViolation enriched = new CheckViolation(
            raw.checkName(), raw.category(), raw.severity(), raw.points(),
            rawMetrics, raw.timestamp()
        );

        // Correlation engine — may escalate if multiple signals co-occur
        Optional<CorrelationEngine.CorrelatedViolation> correlated =
            correlationEngine.analyze(enriched, player.getUniqueId());

        if (correlated.isEmpty()) {
            // With no correlation, the enriched copy is sent with the check's own name, severity,
            // points and timestamp.
            apiClient.sendViolationWithOfflineBuffer(player.getUniqueId(), player.getName(), enriched);
            return;
        }

        CorrelationEngine.CorrelatedViolation signal = correlated.get();
        // Builds on the enriched metrics and adds the original check name plus the correlation
        // figures.
        Map<String, Object> correlatedMetrics = new HashMap<>(rawMetrics);
        correlatedMetrics.put("original_violation", raw.checkName());
        correlatedMetrics.put("correlation_score", signal.correlationScore());
        correlatedMetrics.put("correlation_count", signal.violationCount());
        correlatedMetrics.put("correlation_distinct_checks", signal.distinctCheckCount());

        // Only this escalated copy is sent in the correlated case. It has a suffixed name, the
        // severity and points chosen by the engine, and a new timestamp.
        CheckViolation escalated = new CheckViolation(
            raw.checkName() + " (correlated)",
            raw.category(),
            signal.escalatedSeverity(),
            signal.correlatedPoints(),
            correlatedMetrics,
            System.currentTimeMillis()
        );

        apiClient.sendViolationWithOfflineBuffer(player.getUniqueId(), player.getName(), escalated);
    }
}
