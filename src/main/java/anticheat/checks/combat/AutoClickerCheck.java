/*
 * Flags clicking that is both fast and evenly timed. On each call, handle applies gates in order:
 * enabled, any clicks, acceptable ping and TPS, CPS at or above the limit, enough click samples,
 * and an interval standard deviation below the limit. Each call that passes every gate adds one to
 * a buffer counter, and any gate that fails after the click-count gate resets it to zero. A
 * violation is returned only once the counter reaches bufferTicks. All per-player state lives in
 * PlayerData (buffer ticks, violation level, last decay time), so one instance serves every
 * player. Only some early exits decay the stored level.
 */
package anticheat.checks.combat;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Auto Clicker Check — high CPS combined with statistical uniformity in click timing.
 *
 * <p>Flags a low standard deviation of the intervals between recent clicks
 * while CPS is at or above the configured maximum.</p>
 *
 * <p><b>Suppression</b>: disabled when the player's ping is too high or the
 * server TPS is too low.</p>
 *
 * <p><b>Evidence family</b>: {@code combat_click_timing}</p>
 */
public class AutoClickerCheck implements Check {

    private final PluginConfig config;
    /**
     * Number of consecutive calls that must pass every gate before a violation is returned; with
     * the default 5, the fifth such call in a row is the first to flag.
     */
    private final int bufferTicks;
    private final int maxCps;
    private final int minVarianceMs;
    private final int minSamples;
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;

    public AutoClickerCheck(PluginConfig config) {
        this.config = config;
        this.bufferTicks = config.getInt("checks.combat.auto-clicker.buffer-ticks", 5);
        this.maxCps = config.getInt("checks.combat.auto-clicker.max-clicks-per-second", 16);
        this.minVarianceMs = config.getInt("checks.combat.auto-clicker.min-click-variance-ms", 8);
        // Configured values below 20 are raised to 20, so the statistics always need at least 20
        // click samples.
        this.minSamples = Math.max(20, config.getInt("checks.combat.auto-clicker.min-samples", 40));
        this.minTps = config.getInt("checks.combat.auto-clicker.min-tps", 18);
        this.maxPing = config.getInt("checks.combat.auto-clicker.max-ping", 300);
        // Measured in ticks and multiplied by 50 ms in decayViolationLevel: the default 300 allows
        // one decay every 15 000 ms.
        this.decayInterval = config.getInt("checks.combat.auto-clicker.decay-interval", 300);
        this.decayAmount = config.getInt("checks.combat.auto-clicker.decay-amount", 1);
    }

    @Override
    public String getName() {
        return "AutoClickerCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.COMBAT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("combat.auto-clicker");
    }

    @Override
    public int getViolationLevel() {
        // Base score that calculateViolationLevel adds its bonuses to.
        return 5;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }

        int cps = data.clicksInLastSecond();
        // With no clicks in the last second, the counter resets and the stored level may decay.
        if (cps == 0) {
            data.setAutoClickerBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }

        // 1. Backend-lag suppression
        if (data.getServerTps() < minTps || data.getPing() > maxPing) {
            // Lag resets the counter but skips decay, so the stored level neither drops nor rises
            // while ping or TPS is out of range.
            data.setAutoClickerBufferTicks(0);
            return Optional.empty();
        }

        // 2. CPS below threshold resets the suspicion counter
        if (cps < maxCps) {
            data.setAutoClickerBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }

        // 3. Need sufficient sample depth before trusting statistical uniformity
        if (data.clickHistorySampleCount() < minSamples) {
            // Too few samples also resets the counter without decay.
            data.setAutoClickerBufferTicks(0);
            return Optional.empty();
        }

        // 4. Variance check: only flag if inter-click intervals are unnaturally uniform
        double stddevMs = intervalStdDevMs(data.getRecentClickTimestamps());
        // Human-like spread ends the run. Fewer than 3 timestamps yield Double.MAX_VALUE and
        // always land here.
        if (stddevMs >= minVarianceMs) {
            data.setAutoClickerBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }

        // 5. Buffer: require sustained uniform high-CPS activity
        int currentBuffer = data.getAutoClickerBufferTicks();
        // Grows only when every gate above passed, so the count measures consecutive qualifying
        // calls.
        int updatedBuffer = currentBuffer + 1;
        data.setAutoClickerBufferTicks(updatedBuffer);

        // With bufferTicks 5, calls one to four return empty, and every later qualifying call
        // returns a violation.
        if (updatedBuffer < bufferTicks) {
            return Optional.empty();
        }

        int violationLevel = calculateViolationLevel(data, updatedBuffer, cps, stddevMs);
        // Stored back so later levels can never be lower than this one.
        data.setAutoClickerViolationLevel(violationLevel);

        return Optional.of(new CheckViolation(
            getName(),
            getCategory(),
            CheckViolation.Severity.MEDIUM,
            violationLevel,
            Map.of(
                "click_rate", cps,
                "click_interval_stddev_ms", stddevMs,
                "buffer_ticks", updatedBuffer,
                "threshold_cps", maxCps,
                "threshold_variance_ms", minVarianceMs,
                "sample_count", data.clickHistorySampleCount(),
                "ping", data.getPing(),
                "tps", data.getServerTps()
            ),
            System.currentTimeMillis()
        ));
    }

    /**
     * Returns the standard deviation of inter-click intervals in milliseconds.
     * Requires at least 3 click timestamps to be meaningful.
     */
    private double intervalStdDevMs(Deque<Long> timestamps) {
        // Two timestamps give only one interval, so fewer than three counts as unknown spread and
        // never flags.
        if (timestamps.size() < 3) {
            return Double.MAX_VALUE; // Not enough data: treat as "variance unknown, not flagging"
        }
        // Copied to a list for indexed access; intervals are differences between neighbours in the
        // deque's iteration order.
        List<Long> ordered = new ArrayList<>(timestamps);
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < ordered.size(); i++) {
            intervals.add(ordered.get(i) - ordered.get(i - 1));
        }
        // Population variance over the intervals. For example, timestamps 0, 60, 125, 185 give
        // intervals 60, 65, 60 with mean 61.67; the variance is about 5.56, so the deviation is
        // about 2.36 ms, below the default 8.
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0.0);
        double variance = intervals.stream()
            .mapToDouble(v -> Math.pow(v - mean, 2))
            .average()
            .orElse(0.0);
        return Math.sqrt(variance);
    }

    private int calculateViolationLevel(PlayerData data, int bufferTicks, int cps, double stddevMs) {
        int baseLevel = getViolationLevel();
        // Example: buffer 6, 18 CPS against a limit of 16, deviation 2.36 ms gives 5 + 3 + 4 + 10
        // = 22. The sum is capped at 100, and the stored level wins if it is higher.
        int bufferBonus = Math.min(bufferTicks / 2, 20);
        // CPS is at or above maxCps on this path, so this bonus is never negative; it reaches its
        // cap of 20 at 10 CPS over the limit.
        int cpsBonus = Math.min((cps - maxCps) * 2, 20);
        // Tighter uniformity → higher suspicion score
        int varianceBonus = stddevMs < 2.0 ? 15 : (stddevMs < 4.0 ? 10 : 0);
        return Math.max(data.getAutoClickerViolationLevel(),
            Math.min(baseLevel + bufferBonus + cpsBonus + varianceBonus, 100));
    }

    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastAutoClickerDecayTime();
        // Lowers the level by decayAmount at most once per interval, never below 0, and records
        // when it did so.
        if (now - lastDecay >= decayInterval * 50L) {
            int currentLevel = data.getAutoClickerViolationLevel();
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setAutoClickerViolationLevel(newLevel);
            data.setLastAutoClickerDecayTime(now);
        }
    }
}
