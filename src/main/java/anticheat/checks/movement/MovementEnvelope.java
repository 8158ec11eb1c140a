/*
 * Computes, from one movement sample, upper bounds on horizontal and upward displacement and how
 * far the sample exceeds them. evaluate is a stateless static function. It converts elapsed time
 * to ticks, scales the per-tick walk speed by sprint, sneak and potion amplifiers, and adds
 * allowances for TPS, ping and caller-supplied tolerance and uncertainty. The Result carries the
 * limits and excesses, and callers use exceeds to decide whether the excess is large enough to act
 * on.
 */
package anticheat.checks.movement;

/** Server-side movement envelope: upper bounds for horizontal and vertical movement per update. */
public final class MovementEnvelope {
    private static final double DEFAULT_WALK_SPEED = 0.2D;
    private static final double WALK_MULTIPLIER = 1.075D;
    private static final double SPRINT_MULTIPLIER = 1.3D;
    private static final double SNEAK_MULTIPLIER = 0.35D;
    private static final double GRAVITY = 0.08D;
    private static final double DRAG = 0.98D;

    private MovementEnvelope() {
    }

    public static Result evaluate(Input input) {
        // At 50,000,000 ns per tick the elapsed time is rounded, then clamped to
        // 1..maxLatencyTicks; for example 120 ms gives 2.4, which rounds to 2 ticks, and zero
        // elapsed time still counts as 1.
        int elapsedTicks = clamp((int) Math.round(input.elapsedNanos() / 50_000_000D), 1, input.maxLatencyTicks());
        double normalizedTps = Math.max(1.0D, Math.min(20.0D, input.serverTps()));
        double tpsScale = 20.0D / normalizedTps;

        // A non-positive walk speed falls back to the 0.2 default.
        double baseWalk = input.walkSpeed() > 0.0D ? input.walkSpeed() : DEFAULT_WALK_SPEED;
        double horizontalPerTick = baseWalk * WALK_MULTIPLIER;
        if (input.sprinting()) horizontalPerTick *= SPRINT_MULTIPLIER;
        if (input.sneaking()) horizontalPerTick *= SNEAK_MULTIPLIER;
        // An amplifier below 0 means no effect; amplifier 0 multiplies by 1.2 and amplifier 1 by
        // 1.4.
        if (input.speedAmplifier() >= 0) {
            horizontalPerTick *= 1.0D + (0.20D * (input.speedAmplifier() + 1));
        }
        if (input.slownessAmplifier() >= 0) {
            // Amplifier 0 multiplies by 0.85; the factor is floored at 0.15, which applies from
            // amplifier 5 upward.
            horizontalPerTick *= Math.max(0.15D, 1.0D - (0.15D * (input.slownessAmplifier() + 1)));
        }

        // Ping is clamped to 0..300 ms, so the allowance is at most 0.3 × 0.16 = 0.048 blocks.
        double pingAllowance = Math.min(Math.max(input.ping(), 0), 300) / 1000.0D * 0.16D;
        // Example: walk speed 0.2 while sprinting gives 0.2 × 1.075 × 1.3 = 0.2795 per tick, so 2
        // ticks at 20 TPS give 0.559 before the additive allowances.
        double horizontalLimit = horizontalPerTick * elapsedTicks * tpsScale
                + input.baseHorizontalTolerance()
                + pingAllowance
                + input.horizontalUncertainty();
        // One tick of gravity is subtracted from the previous vertical velocity before drag is
        // applied.
        double expectedAirVelocity = (input.previousVerticalVelocity() - GRAVITY) * DRAG;
        // The jump allowance is 0.42 without Jump Boost and rises by 0.1 per level, so amplifier 0
        // gives 0.52.
        double jumpLimit = 0.42D + (Math.max(0, input.jumpBoostAmplifier() + 1) * 0.1D);
        // On the ground at least 0.62 per tick is allowed; in the air the larger of the jump limit
        // and the predicted velocity plus tolerance is used.
        double perTickVerticalLimit = input.wasOnGround()
                ? Math.max(0.62D, jumpLimit)
                : Math.max(jumpLimit, expectedAirVelocity + input.baseVerticalTolerance() + pingAllowance);
        double verticalLimit = perTickVerticalLimit * elapsedTicks
                + pingAllowance
                + input.verticalUncertainty();

        double horizontalDistance = Math.hypot(input.deltaX(), input.deltaZ());
        double horizontalExcess = Math.max(0.0D, horizontalDistance - horizontalLimit);
        // Only upward movement can exceed the vertical limit; any downward delta yields zero
        // excess.
        double verticalExcess = Math.max(0.0D, input.deltaY() - verticalLimit);
        return new Result(elapsedTicks, horizontalDistance, input.deltaY(), horizontalLimit, verticalLimit,
                horizontalExcess, verticalExcess, expectedAirVelocity);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Input(
            double deltaX,
            double deltaY,
            double deltaZ,
            long elapsedNanos,
            double walkSpeed,
            boolean sprinting,
            boolean sneaking,
            int speedAmplifier,
            int slownessAmplifier,
            int jumpBoostAmplifier,
            boolean wasOnGround,
            double previousVerticalVelocity,
            int ping,
            double serverTps,
            int maxLatencyTicks,
            double baseHorizontalTolerance,
            double baseVerticalTolerance,
            double horizontalUncertainty,
            double verticalUncertainty
    ) {
    }

    public record Result(
            int elapsedTicks,
            double horizontalDistance,
            double verticalDelta,
            double horizontalLimit,
            double verticalLimit,
            double horizontalExcess,
            double verticalExcess,
            double expectedAirVelocity
    ) {
        /**
         * Exceeding on either axis is enough, and the thresholds are inclusive.
         */
        public boolean exceeds(double horizontalThreshold, double verticalThreshold) {
            return horizontalExcess >= horizontalThreshold || verticalExcess >= verticalThreshold;
        }
    }
}
