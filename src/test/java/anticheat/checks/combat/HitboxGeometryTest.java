/*
 * Exercises HitboxGeometry.rayTrace with rays in the horizontal plane from the origin against a
 * box spanning -0.5 to 0.5 in x and y and a chosen z range.
 */
package anticheat.checks.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A ray from the origin against a 1 x 1 box on the z axis, reaching 4.8 blocks. */
class HitboxGeometryTest {

    private static HitboxGeometry.TraceResult trace(double directionX, double directionZ, double minZ, double maxZ, double expansion) {
        return HitboxGeometry.rayTrace(0, 0, 0, directionX, 0, directionZ, -0.5, -0.5, minZ, 0.5, 0.5, maxZ, expansion, 4.8);
    }

    @Test
    void rayThroughTheBoxHitsAtItsNearFace() {
        HitboxGeometry.TraceResult hit = trace(0, 2, 2, 3, 0);
        assertTrue(hit.intersects());
        // The direction (0, 2) has length 2, yet the hit reads 2.0, the distance to the face at z
        // = 2, so the distance is in blocks and not in multiples of the direction.
        assertEquals(2.0, hit.intersectionDistance(), 1e-9);
        // Along (1, 2) the ray is at x = 1 when z = 2, which lies outside the 0.5 half-width but
        // inside 0.5 + 0.6 once the box is expanded.
        assertTrue(trace(1, 2, 2, 3, 0.6).intersects());
    }

    @Test
    void missesBesideBehindBeyondReachAndWithoutDirection() {
        assertFalse(trace(1, 2, 2, 3, 0).intersects());
        // A box behind the origin, a box starting at z = 5 past the 4.8 reach, and a zero
        // direction all miss.
        assertFalse(trace(0, 1, -3, -2, 0).intersects());
        assertFalse(trace(0, 1, 5, 6, 0).intersects());
        assertFalse(trace(0, 0, 2, 3, 0).intersects());
    }
}
