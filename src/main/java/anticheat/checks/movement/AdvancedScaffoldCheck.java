/*
 * Flags block placement above the player that looks automated, using the latest rotation change,
 * reach and vertical speed already stored in PlayerData. Each handle call keeps no state and gives
 * at most one violation: a near-zero rotation change while placing upward is reported first as
 * HIGH, and otherwise a placement beyond the reach limit is reported as MEDIUM.
 */
package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Map;
import java.util.Optional;

public class AdvancedScaffoldCheck implements Check {
    
    private final PluginConfig config;
    private static final double MAX_VERTICAL_SPEED = 2.0;
    private static final double MAX_BLOCK_REACH = 4.5;
    /**
     * Rotation changes below this many degrees during an upward placement count as no rotation at
     * all; a change of exactly 0.01 does not trigger.
     */
    private static final double MIN_ROTATION_CHANGE = 0.01;
    
    public AdvancedScaffoldCheck(PluginConfig config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "AdvancedScaffoldCheck";
    }

    @Override
    public CheckCategory getCategory() {
        return CheckCategory.MOVEMENT;
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.advanced-scaffold");
    }

    @Override
    public int getViolationLevel() {
        return 15;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) return Optional.empty();

        // The vertical speed is only used as context. MAX_VERTICAL_SPEED takes no part in any
        // decision.
        double verticalSpeed = data.getLastMeasuredVerticalSpeedBps();
        double rotationChange = data.getLastRotationChangeDegrees();
        double reach = data.getLastReachDistance();

        // This rule is checked before reach, so a placement that is both rotation-free and too
        // far, e.g. rotation 0.0 with reach 5.0, is reported only once, as HIGH at level 15.
        if (data.isPlacingBlockAbove() && rotationChange < MIN_ROTATION_CHANGE) {
            return Optional.of(new CheckViolation(
                getName(),
                getCategory(),
                CheckViolation.Severity.HIGH,
                getViolationLevel(),
                Map.of(
                    "vertical_speed", verticalSpeed,
                    "rotation_change", rotationChange,
                    "block_reach", reach,
                    "max_reach", MAX_BLOCK_REACH,
                    "pattern", "tower_without_rotation",
                    "ping", data.getPing(),
                    "tps", data.getServerTps()
                ),
                System.currentTimeMillis()
            ));
        }

        // Reached only when the rotation rule did not fire; e.g. rotation 1.0 with reach 5.0
        // exceeds 4.5 and gives MEDIUM at level 15 - 5 = 10, while a reach of exactly 4.5 passes.
        if (data.isPlacingBlockAbove() && reach > MAX_BLOCK_REACH) {
            return Optional.of(new CheckViolation(
                getName(),
                getCategory(),
                CheckViolation.Severity.MEDIUM,
                getViolationLevel() - 5,
                Map.of(
                    "vertical_speed", verticalSpeed,
                    "rotation_change", rotationChange,
                    "block_reach", reach,
                    "max_reach", MAX_BLOCK_REACH,
                    "pattern", "impossible_reach",
                    "ping", data.getPing(),
                    "tps", data.getServerTps()
                ),
                System.currentTimeMillis()
            ));
        }

        return Optional.empty();
    }
}
