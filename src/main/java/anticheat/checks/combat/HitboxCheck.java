/*
 * Flags a player when the view ray from their latest hit sample misses the target's bounding box,
 * even after the box is grown by a base allowance plus ping and TPS budgets. Each handle call
 * rebuilds its settings from config, drops stale samples and excluded states, and ray-traces
 * through HitboxGeometry.rayTrace. Consecutive misses are counted in PlayerData's hitbox buffer,
 * and once they reach the required count a MEDIUM violation is returned. Hits, stale samples and
 * exclusions zero that buffer and may decay the stored level, on a timer also kept in PlayerData.
 */
package anticheat.checks.combat;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.HitboxSample;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Ray-traces the last recorded hit sample against the target's hitbox,
 * expanded by a base allowance plus ping- and TPS-based budgets.
 */
public class HitboxCheck implements Check {

    private final PluginConfig config;

    public HitboxCheck(PluginConfig config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "HitboxCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.COMBAT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("combat.hitbox");
    }

    @Override
    public int getViolationLevel() {
        return 8;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        // Settings are rebuilt from config on every call, so edited values apply at the next
        // check. They are read before the enabled test because decay also needs the interval and
        // amount.
        Settings settings = settings();
        if (!isEnabled()) {
            decayViolationLevel(data, settings);
            return Optional.empty();
        }

        long now = System.currentTimeMillis();
        HitboxSample sample = data.getLastHitboxSample();
        // A stale sample or an excluded state counts like a hit: the buffer is cleared and the
        // level may decay. Misses therefore have to be consecutive among the samples that are
        // actually checked.
        if (!sample.isFresh(now, settings.maxSampleAgeMillis()) || isExcluded(data, now, settings)) {
            resetBuffer(data, true, settings);
            return Optional.empty();
        }

        double expansion = calculateExpansion(data, settings);
        HitboxGeometry.TraceResult trace = HitboxGeometry.rayTrace(
                sample.eyeX(), sample.eyeY(), sample.eyeZ(),
                sample.directionX(), sample.directionY(), sample.directionZ(),
                sample.minX(), sample.minY(), sample.minZ(),
                sample.maxX(), sample.maxY(), sample.maxZ(),
                expansion, settings.maxRayDistance());

        // Any crossing of the grown box within maxRayDistance counts as a legitimate hit, however
        // far along the ray it happens.
        if (trace.intersects()) {
            resetBuffer(data, true, settings);
            return Optional.empty();
        }

        // The buffer only grows here. With requiredMisses at 4, the fourth miss in a row flags,
        // and every further miss flags again until a hit or an exclusion clears the buffer.
        int bufferedMisses = data.getHitboxBufferTicks() + 1;
        data.setHitboxBufferTicks(bufferedMisses);
        if (bufferedMisses < settings.requiredMisses()) {
            return Optional.empty();
        }

        // The stored level can rise on this path but never falls, because calculateViolationLevel
        // keeps the larger of the old and new values.
        int violationLevel = calculateViolationLevel(data, bufferedMisses, settings);
        data.setHitboxViolationLevel(violationLevel);
        Map<String, Object> context = new HashMap<>();
        context.put("geometry", "ray_aabb");
        context.put("ray_intersects_expanded_hitbox", false);
        context.put("buffered_misses", bufferedMisses);
        context.put("required_misses", settings.requiredMisses());
        context.put("max_ray_distance", settings.maxRayDistance());
        context.put("hitbox_expansion", expansion);
        context.put("sample_age_ms", now - sample.capturedAtMillis());
        context.put("ping", data.getPing());
        context.put("tps", data.getServerTps());
        context.put("target_entity_type", sample.targetEntityType());
        context.put("eye_x", sample.eyeX());
        context.put("eye_y", sample.eyeY());
        context.put("eye_z", sample.eyeZ());
        context.put("direction_x", sample.directionX());
        context.put("direction_y", sample.directionY());
        context.put("direction_z", sample.directionZ());

        return Optional.of(new CheckViolation(
                getName(), getCategory(), CheckViolation.Severity.MEDIUM,
                violationLevel, context, now));
    }

    /**
     * Any single condition excludes the sample. The time windows are 2000 ms after respawn, 1500
     * ms after teleport and 1000 ms after knockback. Vehicle, elytra, fluid, web and ladder states
     * are also skipped.
     */
    private boolean isExcluded(PlayerData data, long now, Settings settings) {
        return data.getServerTps() < settings.minTps()
                || data.getPing() > settings.maxPing()
                || now - data.getLastRespawnTime() < 2000
                || now - data.getLastTeleportTime() < 1500
                || now - data.getLastKnockbackTime() < 1000
                || data.isInsideVehicle()
                || data.isUsingElytra()
                || data.isInWater()
                || data.isInLava()
                || data.isOnWeb()
                || data.isOnLadder();
    }

    /**
     * Example: with ping 150 the ping budget is 1.5 × 0.04 = 0.06. With TPS 19.5 the TPS budget is
     * 0.5 × 0.025 = 0.0125. Adding the base of 0.12 gives 0.1925, which is below the 0.30 cap. A
     * TPS above 20 adds nothing, because of the max with 0.
     */
    private double calculateExpansion(PlayerData data, Settings settings) {
        double pingBudget = data.getPing() / 100.0 * settings.pingExpansionPer100Millis();
        double tpsBudget = Math.max(0.0, 20.0 - data.getServerTps()) * settings.tpsExpansionPerMissingTick();
        return Math.min(settings.maxExpansion(), settings.baseExpansion() + pingBudget + tpsBudget);
    }

    private int calculateViolationLevel(PlayerData data, int bufferedMisses, Settings settings) {
        // Example: with requiredMisses at 4, the first flag (4 misses) gives a bonus of 1 × 3 = 3,
        // so the level is 8 + 3 = 11. The bonus reaches its cap of 24 at seven misses past the
        // first flag, giving 32.
        int bufferBonus = Math.min((bufferedMisses - settings.requiredMisses() + 1) * 3, 24);
        return Math.max(data.getHitboxViolationLevel(),
                Math.min(getViolationLevel() + bufferBonus, 100));
    }

    private void resetBuffer(PlayerData data, boolean decay, Settings settings) {
        // Every shown caller passes decay as true, so clearing the buffer always comes with a
        // decay attempt.
        data.setHitboxBufferTicks(0);
        if (decay) decayViolationLevel(data, settings);
    }

    private void decayViolationLevel(PlayerData data, Settings settings) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastHitboxDecayTime();
        // decayInterval is counted in ticks and turned into milliseconds at 50 ms per tick, so the
        // default of 300 allows one decay step per 15000 ms. The level never goes below 0.
        if (now - lastDecay < settings.decayInterval() * 50L) return;

        data.setHitboxViolationLevel(Math.max(0, data.getHitboxViolationLevel() - settings.decayAmount()));
        data.setLastHitboxDecayTime(now);
    }

    /**
     * Every value is clamped to a fixed range, so for example a buffer-ticks of 2 becomes 4.
     * max-expansion may end up below base-expansion; calculateExpansion then returns the
     * max-expansion value.
     */
    private Settings settings() {
        return new Settings(
                clamp(config.getInt("checks.combat.hitbox.buffer-ticks", 4), 4, 30),
                clamp(config.getDouble("checks.combat.hitbox.max-ray-distance", 4.8), 3.0, 6.0),
                clamp(config.getDouble("checks.combat.hitbox.base-expansion", 0.12), 0.08, 0.40),
                clamp(config.getDouble("checks.combat.hitbox.ping-expansion-per-100ms", 0.04), 0.0, 0.2),
                clamp(config.getDouble("checks.combat.hitbox.tps-expansion-per-missing-tick", 0.025), 0.0, 0.1),
                clamp(config.getDouble("checks.combat.hitbox.max-expansion", 0.30), 0.12, 0.6),
                clamp(config.getInt("checks.combat.hitbox.sample-max-age-millis", 150), 100, 500),
                clamp(config.getInt("checks.combat.hitbox.min-tps", 19), 18, 20),
                clamp(config.getInt("checks.combat.hitbox.max-ping", 180), 50, 250),
                clamp(config.getInt("checks.combat.hitbox.decay-interval", 300), 20, 1200),
                clamp(config.getInt("checks.combat.hitbox.decay-amount", 1), 1, 10));
    }

    /**
     * When value is inside [minimum, maximum] it comes back unchanged, otherwise the nearer bound
     * is returned.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * requiredMisses is filled from the buffer-ticks key. maxSampleAgeMillis is in milliseconds,
     * and decayInterval is in ticks.
     */
    private record Settings(
            int requiredMisses,
            double maxRayDistance,
            double baseExpansion,
            double pingExpansionPer100Millis,
            double tpsExpansionPerMissingTick,
            double maxExpansion,
            long maxSampleAgeMillis,
            int minTps,
            int maxPing,
            int decayInterval,
            int decayAmount) {}
}
