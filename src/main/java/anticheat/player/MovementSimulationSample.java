package anticheat.player;

/**
 * One move as the movement envelope judged it, kept for MovementSimulationCheck.
 */
public record MovementSimulationSample(
        long capturedAtNanos,
        int elapsedTicks,
        double horizontalDistance,
        double verticalDelta,
        double horizontalLimit,
        double verticalLimit,
        double horizontalExcess,
        double verticalExcess,
        double expectedAirVelocity,
        double horizontalUncertainty,
        double verticalUncertainty,
        String uncertaintyReasons,
        boolean exempt
) {

    /**
     * No judged move: marked exempt, so it is never read as evidence.
     */
    public static MovementSimulationSample empty() {
        // The snapshot sends null excesses for it instead of these zeros.
        return new MovementSimulationSample(0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", true);
    }
}
