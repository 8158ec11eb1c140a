/*
 * Each test joins a player with its own name, so violations posted by other tests in the class
 * never satisfy its wait. Most targets are a zombie two blocks ahead of the join point.
 */
package anticheat.checks.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.StandInTest;

import com.google.gson.JsonObject;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Each combat check on its own input, and correlation across categories. */
class CombatListenerTest extends StandInTest {

    /** Two blocks in front of the join point, where a player looks (yaw 0 faces +z). */
    private static LivingEntity zombieInFront() {
        return server.spawn(EntityType.ZOMBIE, 0.5, 64, 2.5);
    }

    @Test
    void reachFlagsHitsFromTooFarAway() {
        hitFromAfar(server.join("FarHitter"), 3);
        JsonObject violation = awaitViolation("FarHitter", "ReachCheck");
        // The zombie stands six blocks from the join point, so the reported reach should be well
        // over 3.5.
        assertTrue(violation.getAsJsonObject("metrics").get("reach").getAsDouble() > 3.5);
    }

    @Test
    void killAuraFlagsLargeTurnsBetweenHits() {
        Player player = server.join("Spinner");
        LivingEntity target = zombieInFront();
        // Going from 0 to 150, from 150 to 300 and from 300 to 90 is each a 150-degree turn the
        // short way round, each made just before a hit.
        for (float yaw : new float[] {150, 300, 90}) {
            server.move(player, 0.5, 64, 0.5, yaw, 0);
            server.attack(player, target);
        }
        awaitViolation("Spinner", "KillAuraCheck");
    }

    @Test
    void autoClickerFlagsFastEvenlySpacedHits() {
        Player player = server.join("Clicker");
        LivingEntity target = zombieInFront();
        // 46 swing-and-hit pairs 50 ms apart make about 20 per second at an even interval, over
        // roughly 2.3 s.
        for (int i = 0; i < 46; i++) {
            server.swing(player);
            server.attack(player, target);
            pause(50);
        }
        awaitViolation("Clicker", "AutoClickerCheck");
    }

    @Test
    void hitboxFlagsHitsWhoseRayMissesTheTarget() {
        Player player = server.join("Blind");
        LivingEntity target = zombieInFront();
        // Yaw 180 faces -z, away from the zombie at +z, so the eye ray misses; each hit still has
        // its swing, so only the aim is wrong.
        server.move(player, 0.5, 64, 0.5, 180, 0);
        for (int i = 0; i < 4; i++) {
            server.swing(player);
            server.attack(player, target);
        }
        awaitViolation("Blind", "HitboxCheck");
    }

    @Test
    void swingFlagsHitsWithoutArmSwing() {
        Player player = server.join("Stiff");
        LivingEntity target = zombieInFront();
        // None of the six hits is preceded by a swing.
        for (int i = 0; i < 6; i++) server.attack(player, target);
        awaitViolation("Stiff", "SwingCheck");
    }

    @Test
    void checksOfTwoCategoriesAreSentOnceAsCorrelated() {
        Player player = server.join("Combo");
        server.place(player, 0, 63, 0, Material.STONE);
        walk(player, 0, 0, 0);
        hitFromAfar(player, 4);
        // AdvancedScaffoldCheck, ReachCheck and HitboxCheck: the third escalates from MEDIUM, 11 points.
        JsonObject correlated = awaitViolation("Combo", "HitboxCheck (correlated)");
        assertEquals("HIGH", correlated.get("severity").getAsString());
        assertEquals(17, correlated.get("points").getAsInt());
        // The correlated report replaces the plain HitboxCheck violation, which is not posted on
        // its own.
        assertFalse(reported("Combo", "HitboxCheck"));
    }
}
