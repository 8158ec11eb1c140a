/*
 * Mines 92 stone and then 8 diamond ore, the one rare ore in the policy. It checks that XRayCheck
 * warns the online staff player in chat and reports a review-only violation, and that the miner is
 * shown nothing. The staff list and the ore list are set on the cloud and reach the plugin through
 * syncPolicy.
 */
package anticheat.checks.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.StandInTest;

import com.google.gson.JsonObject;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** A burst of concealed rare ores alerts the staff online and is sent for review. */
class BlockBreakListenerTest extends StandInTest {

    @Test
    void concealedRareOreBurstAlertsStaffAndIsSentForReview() {
        Player staff = server.join("Warden");
        Player miner = server.join("Digger");
        cloud.staff(staff.getUniqueId());
        cloud.rareOres(List.of("DIAMOND_ORE"));
        // Pushes the staff and ore settings above to the plugin before any block is mined.
        syncPolicy();

        mine(miner, Material.STONE, 92);
        mine(miner, Material.DIAMOND_ORE, 8);
        assertTrue(staff.shown().contains(
                "chat: [AntiCheat] Digger ha minato 8 minerali rari non esposti in 0s (ultimo: diamond ore). Serve una revisione."),
                staff.shown().toString());
        // The alert goes only to staff, and the miner gets no message at all.
        assertTrue(miner.shown().isEmpty());

        JsonObject metrics = awaitViolation("Digger", "XRayCheck").getAsJsonObject("metrics");
        assertTrue(metrics.get("review_only").getAsBoolean());
        assertEquals("xray_concealed_ore_pattern", metrics.get("evidence_family").getAsString());
        assertEquals(8, metrics.get("concealed_rare_ores").getAsInt());
    }
}
