package anticheat.checks.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import anticheat.StandInTest;

import com.google.gson.JsonObject;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Each movement check on its own input, and the grace that teleports, respawns and knockback give. */
class MovementListenerTest extends StandInTest {

    @Test
    void antiFlyFlagsLongAirtimeEvenWhenTheClientClaimsTheGround() {
        Player player = joinAt("Hover", 20, 0);
        Player spoofer = joinAt("HoverSpoofer", 20, 20);
        // The spoofer claims the ground on every move, yet AntiFlyCheck must still flag it for the
        // long airtime.
        spoofer.onGround = true;
        for (Player hovering : List.of(player, spoofer)) {
            walk(hovering, 0, 6, 0);
            // After rising six blocks, 61 moves without any change keep both players in the air.
            for (int i = 0; i < 61; i++) walk(hovering, 0, 0, 0);
        }
        awaitViolation("Hover", "AntiFlyCheck");
        awaitViolation("HoverSpoofer", "AntiFlyCheck");
    }

    @Test
    void antiSpeedFlagsSustainedFastRunning() {
        Player player = joinAt("Runner", 40, 0);
        for (int i = 0; i < 16; i++) {
            // The 50 ms pause puts each one-block move a tick apart, about 20 blocks a second held
            // for sixteen moves.
            pause(50);
            walk(player, 1, 0, 0);
        }
        awaitViolation("Runner", "AntiSpeedCheck");
    }

    @Test
    void simulationFlagsMovesBeyondTheEnvelope() {
        Player player = joinAt("Glider", 60, 0);
        for (int i = 0; i < 6; i++) {
            pause(50);
            // Six moves of 0.8 blocks, one a tick, are enough for the simulation check.
            walk(player, 0.8, 0, 0);
        }
        awaitViolation("Glider", "MovementSimulationCheck");
    }

    @Test
    void jesusFlagsStandingOnWater() {
        Player player = joinAt("Walker", 80, 0);
        // Y 63 is the block under the player's feet, the same height the scaffold tests place at.
        server.setBlock(80, 63, 0, Material.WATER);
        for (int i = 0; i < 10; i++) walk(player, 0, 0, 0);
        awaitViolation("Walker", "JesusCheck");
    }

    @Test
    void noFallFlagsLongDropsWhileTheClientClaimsTheGroundOnly() {
        Player honest = joinAt("Faller", 100, 0);
        Player spoofer = joinAt("FallSpoofer", 100, 20);
        spoofer.onGround = true;
        for (Player player : List.of(honest, spoofer)) {
            // Both players rise 36 blocks and then drop 12 in three moves. Only the spoofer claims
            // the ground while falling.
            walk(player, 0, 36, 0);
            for (int i = 0; i < 3; i++) walk(player, 0, -4, 0);
        }
        awaitViolation("FallSpoofer", "NoFallCheck");
        assertFalse(reported("Faller", "NoFallCheck"));
    }

    @Test
    void scaffoldFlagsFastRisesWhilePlacingUnderTheFeetButNotBridging() {
        Player bridger = joinAt("Bridger", 120, 0);
        for (int i = 0; i < 10; i++) {
            // Bridging places a block at the level under the feet at each step and moves 0.3 along
            // z with no rise.
            server.place(bridger, 120, 63, i, Material.STONE);
            walk(bridger, 0, 0, 0.3);
        }
        Player player = joinAt("Towerer", 120, 20);
        // A placed block counts for the next move only, so one block and ten rises do not flag.
        server.place(player, 120, 63, 20, Material.STONE);
        for (int i = 0; i < 10; i++) walk(player, 0, 1, 0);
        for (int i = 0; i < 10; i++) {
            // Places a block one below the player's current block Y before each rise, so every
            // rise follows a placement.
            server.place(player, 120, player.getLocation().getBlockY() - 1, 20, Material.STONE);
            walk(player, 0, 1, 0);
        }
        JsonObject violation = awaitViolation("Towerer", "ScaffoldCheck");
        // The y metric equals the height after the last rise.
        assertEquals(player.getLocation().getY(), violation.getAsJsonObject("metrics").get("y").getAsDouble(), 1e-9);
        assertFalse(reported("Bridger", "ScaffoldCheck"));
    }

    @Test
    void advancedScaffoldFlagsPlacingUnderTheFeetWithoutTurning() {
        Player player = joinAt("Tower", 140, 0);
        server.place(player, 140, 63, 0, Material.STONE);
        // A single placement under the feet, followed by a still move with no change of look, is
        // enough to flag.
        walk(player, 0, 0, 0);
        awaitViolation("Tower", "AdvancedScaffoldCheck");
    }

    @Test
    void teleportRespawnAndKnockbackExemptTheMovesAfterThem() {
        Player teleported = joinAt("Teleported", 160, 0);
        Player respawned = joinAt("Respawned", 180, 0);
        Player pushed = joinAt("Pushed", 200, 0);
        server.teleport(teleported, 160.5, 64, 10.5);
        server.respawn(respawned);
        server.velocity(pushed);
        // The moves that flag MovementSimulationCheck in simulationFlagsMovesBeyondTheEnvelope.
        for (int i = 0; i < 6; i++) {
            pause(50);
            for (Player player : List.of(teleported, respawned, pushed)) walk(player, 0.8, 0, 0);
        }
        server.place(pushed, 0, 63, 0, Material.STONE);
        walk(pushed, 0, 0, 0);
        // Awaiting a later report from Pushed first gives any simulation report from the earlier
        // moves time to arrive before the assertFalse checks below.
        awaitViolation("Pushed", "AdvancedScaffoldCheck");
        for (String name : List.of("Teleported", "Respawned", "Pushed")) {
            assertFalse(reported(name, "MovementSimulationCheck"), name);
        }
    }
}
