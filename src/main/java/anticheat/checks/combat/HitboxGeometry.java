/*
 * Ray and axis-aligned box intersection using the slab method. rayTrace rejects bad input,
 * normalizes the direction and grows the box by the expansion on every side. It then clips the
 * interval [0, maxDistance] against the X, Y and Z slabs through intersectAxis, which narrows a
 * shared two-element array. An interval that survives all three axes is a hit at its entry
 * distance; otherwise the result is a miss with infinite distance.
 */
package anticheat.checks.combat;

/**
 * Ray/AABB intersection helpers for combat checks.
 */
public final class HitboxGeometry {

    private static final double EPSILON = 1.0e-9;

    private HitboxGeometry() {}

    public static TraceResult rayTrace(double originX, double originY, double originZ,
            double directionX, double directionY, double directionZ,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            double expansion, double maxDistance) {
        if (maxDistance <= 0.0 || expansion < 0.0) return TraceResult.miss();

        double length = Math.sqrt(directionX * directionX
                + directionY * directionY + directionZ * directionZ);
        // A direction too short to normalize has no usable heading, so it counts as a miss.
        if (length < EPSILON) return TraceResult.miss();
        directionX /= length;
        directionY /= length;
        directionZ /= length;

        // Index 0 is the entry distance and index 1 the exit distance. Starting entry at 0 ignores
        // boxes behind the origin, and an origin inside the box keeps entry at 0.
        double[] enterExit = { 0.0, maxDistance };
        if (!intersectAxis(originX, directionX,
                minX - expansion, maxX + expansion, enterExit)) {
            return TraceResult.miss();
        }
        if (!intersectAxis(originY, directionY,
                minY - expansion, maxY + expansion, enterExit)) {
            return TraceResult.miss();
        }
        if (!intersectAxis(originZ, directionZ,
                minZ - expansion, maxZ + expansion, enterExit)) {
            return TraceResult.miss();
        }
        // Since the direction was normalized, this entry distance is measured in blocks along the
        // ray.
        return new TraceResult(true, enterExit[0]);
    }

    private static boolean intersectAxis(double origin, double direction,
            double min, double max, double[] enterExit) {
        // A ray parallel to this axis never crosses the slab planes, so it hits only if the origin
        // already lies between them. The interval is left unchanged.
        if (Math.abs(direction) < EPSILON) {
            return origin >= min && origin <= max;
        }

        // Example: origin 0, direction -1, min 1, max 2 gives near -1 and far -2. After the swap,
        // exit becomes min(maxDistance, -1) = -1, which is below entry 0, so this is a miss.
        double near = (min - origin) / direction;
        double far = (max - origin) / direction;
        if (near > far) {
            double swap = near;
            near = far;
            far = swap;
        }
        enterExit[0] = Math.max(enterExit[0], near);
        enterExit[1] = Math.min(enterExit[1], far);
        return enterExit[0] <= enterExit[1];
    }

    public record TraceResult(boolean intersects, double intersectionDistance) {
        public static TraceResult miss() {
            return new TraceResult(false, Double.POSITIVE_INFINITY);
        }
    }
}
