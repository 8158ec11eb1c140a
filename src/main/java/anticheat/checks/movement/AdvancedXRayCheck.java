/*
 * Flags mining where valuable ores make up an unusually high share of all blocks broken, using
 * counters read from PlayerData. The check holds no state of its own. It waits for a minimum
 * sample before judging and reports a single HIGH violation when the ratio exceeds the limit.
 */
package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Map;
import java.util.Optional;

public class AdvancedXRayCheck implements Check {
    
    private final PluginConfig config;
    private static final double MAX_ORE_RATIO = 0.08;
    private static final int MIN_SAMPLE_SIZE = 30;
    
    public AdvancedXRayCheck(PluginConfig config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "AdvancedXRayCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.MOVEMENT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.advanced-xray");
    }

    @Override
    public int getViolationLevel() {
        return 15;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) return Optional.empty();

        int totalBlocks = data.getTotalBlocksBroken();
        int ores = data.getValuableOresFound();
        
        // Below 30 broken blocks the ratio is too noisy to judge; this guard also keeps the
        // division below from ever dividing by zero.
        if (totalBlocks < MIN_SAMPLE_SIZE) return Optional.empty();

        double ratio = (double) ores / totalBlocks;
        
        // The comparison is strict: at 30 blocks, 2 ores gives about 0.067 and passes, while 3
        // ores gives 0.1 and is flagged; a ratio of exactly 0.08 never triggers.
        if (ratio > MAX_ORE_RATIO) {
            return Optional.of(new CheckViolation(
                getName(),
                getCategory(),
                CheckViolation.Severity.HIGH,
                getViolationLevel(),
                Map.of(
                    "blocks_broken", totalBlocks,
                    "ores_found", ores,
                    "ore_ratio", ratio,
                    "max_ratio", MAX_ORE_RATIO,
                    "ping", data.getPing(),
                    "tps", data.getServerTps(),
                    "block_break_pattern", "continuous_ore_following"
                ),
                System.currentTimeMillis()
            ));
        }

        return Optional.empty();
    }
}
