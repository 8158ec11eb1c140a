package anticheat.checks.combat;

/**
 * Point-to-box distance for reach measurements.
 */
public final class ReachGeometry {

    private ReachGeometry() {}

    /**
     * Distance from the point to the nearest point of the box, 0 when the point is inside it.
     */
    public static double pointToBoxDistance(double x, double y, double z,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        // Per axis, the gap outside the box on whichever side the point lies, or 0 within it; e.g.
        // x = 5 against 0..1 gives 4.
        double dx = Math.max(0.0, Math.max(minX - x, x - maxX));
        double dy = Math.max(0.0, Math.max(minY - y, y - maxY));
        double dz = Math.max(0.0, Math.max(minZ - z, z - maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
