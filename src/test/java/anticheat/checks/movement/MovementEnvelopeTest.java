/*
 * Calls MovementEnvelope.evaluate directly with fixed inputs and checks how the horizontal limit,
 * the vertical limit and the elapsed-tick count respond to sprinting, sneaking, potion levels and
 * elapsed time. Each expected limit is the 0.215 base times one factor, so each multiplier is
 * tested on its own.
 */
package anticheat.checks.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The envelope with walk speed 0.2, no ping, full TPS and no tolerances: 0.215 blocks a tick. */
class MovementEnvelopeTest {
    /**
     * One server tick is 50 ms, at 20 ticks a second.
     */
    private static final long TICK_NANOS = 50_000_000L;

    private static MovementEnvelope.Result evaluate(long elapsedNanos, boolean sprinting, boolean sneaking,
                                                    int speed, int slowness, int jumpBoost) {
        // Only movement state, potion levels and elapsed time vary. A level of -1 is the
        // unaffected case, as the bare 0.215 result shows.
        return MovementEnvelope.evaluate(new MovementEnvelope.Input(0, 0, 0, elapsedNanos, 0.2, sprinting, sneaking,
                speed, slowness, jumpBoost, true, 0, 0, 20, 6, 0, 0, 0, 0));
    }

    private static double horizontalLimit(boolean sprinting, boolean sneaking, int speed, int slowness) {
        return evaluate(TICK_NANOS, sprinting, sneaking, speed, slowness, -1).horizontalLimit();
    }

    @Test
    void horizontalLimitFollowsSprintSneakSpeedAndSlowness() {
        assertEquals(0.215, horizontalLimit(false, false, -1, -1), 1e-9);
        assertEquals(0.215 * 1.3, horizontalLimit(true, false, -1, -1), 1e-9);
        assertEquals(0.215 * 0.35, horizontalLimit(false, true, -1, -1), 1e-9);
        // Speed amplifier 1 gives 1.4. Slowness amplifier 0 gives 0.85, and amplifier 9 stops at a
        // 0.15 factor instead of going lower.
        assertEquals(0.215 * 1.4, horizontalLimit(false, false, 1, -1), 1e-9);
        assertEquals(0.215 * 0.85, horizontalLimit(false, false, -1, 0), 1e-9);
        assertEquals(0.215 * 0.15, horizontalLimit(false, false, -1, 9), 1e-9);
    }

    @Test
    void jumpBoostRaisesTheVerticalLimitPastTheGroundMinimum() {
        // Without jump boost the limit is 0.62. Amplifier 1 stays at that ground minimum, and
        // amplifier 3 raises it to 0.82.
        assertEquals(0.62, evaluate(TICK_NANOS, false, false, -1, -1, -1).verticalLimit(), 1e-9);
        assertEquals(0.62, evaluate(TICK_NANOS, false, false, -1, -1, 1).verticalLimit(), 1e-9);
        assertEquals(0.82, evaluate(TICK_NANOS, false, false, -1, -1, 3).verticalLimit(), 1e-9);
    }

    @Test
    void elapsedTicksAreClampedToOneUpToTheLatencyLimit() {
        // Zero elapsed time still counts as one tick.
        assertEquals(1, evaluate(0, false, false, -1, -1, -1).elapsedTicks());
        assertEquals(3, evaluate(3 * TICK_NANOS, false, false, -1, -1, -1).elapsedTicks());
        // Twenty ticks are cut to 6. The horizontal limit scales with that clamped count, 0.215 *
        // 6, not with the real elapsed time.
        MovementEnvelope.Result late = evaluate(20 * TICK_NANOS, false, false, -1, -1, -1);
        assertEquals(6, late.elapsedTicks());
        assertEquals(0.215 * 6, late.horizontalLimit(), 1e-9);
    }
}
