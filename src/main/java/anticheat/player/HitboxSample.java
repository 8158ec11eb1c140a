package anticheat.player;

/**
 * The attacker's eye ray and the target's box at the moment of one hit, as HitboxCheck replays it.
 */
public record HitboxSample(
        long capturedAtMillis,
        double eyeX,
        double eyeY,
        double eyeZ,
        double directionX,
        double directionY,
        double directionZ,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ,
        String targetEntityType
) {

    /**
     * No hit recorded yet. Its capture time of 0 is never fresh.
     */
    public static HitboxSample empty() {
        return new HitboxSample(0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "UNKNOWN");
    }

    public boolean isFresh(long nowMillis, long maxAgeMillis) {
        // Age equal to maxAgeMillis still counts: captured at 1000, now 1500, max 500 is fresh.
        return capturedAtMillis > 0L && nowMillis - capturedAtMillis <= maxAgeMillis;
    }
}
