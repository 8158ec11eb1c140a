/*
 * Sets the staff policy on the cloud, syncs it and checks its effects on the running plugin. An
 * exempt check goes unreported while other checks still report. The language and the rare-ore list
 * change the menu text and decide which mined ores raise a staff alert.
 */
package anticheat.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.StandInTest;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The dashboard's staff policy decides exemptions, the GUI language and the monitored ores. */
class StaffPolicyTest extends StandInTest {
    @Test
    void exemptCheckIsNotReported() {
        Player staff = server.join("Exempt");
        cloud.staff(staff.getUniqueId());
        cloud.exempt(staff.getUniqueId(), List.of("ReachCheck"));
        syncPolicy();

        hitFromAfar(staff, 4);
        // Awaiting HitboxCheck first gives the same hits time to produce a ReachCheck report, if
        // one were sent.
        awaitViolation("Exempt", "HitboxCheck");
        assertFalse(reported("Exempt", "ReachCheck"));
    }

    @Test
    void languageAndRareOresComeFromThePolicy() {
        Player staff = server.join("Reviewer");
        Player miner = server.join("Miner");
        cloud.staff(staff.getUniqueId());
        cloud.language("en");
        cloud.rareOres(List.of("EMERALD_ORE"));
        syncPolicy();

        server.command(staff, "anticheat");
        // Slot 10 is labelled Combat, which shows the menu is now in English.
        assertTrue(lastShown(staff).contains("10 DIAMOND_SWORD Combat |"), lastShown(staff));

        // Concealed diamonds are not monitored; the ninth concealed emerald of 109 blocks is a burst.
        mine(miner, Material.STONE, 92);
        mine(miner, Material.DIAMOND_ORE, 8);
        // Diamonds are left out of the policy, so no alert about concealed ores appears after
        // mining them.
        assertFalse(staff.shown().stream().anyMatch(line -> line.contains("concealed")));
        mine(miner, Material.EMERALD_ORE, 9);
        assertTrue(staff.shown().contains("chat: [AntiCheat] Miner mined 9 concealed rare ores in 0s (last: emerald ore). Needs review."),
                staff.shown().toString());
    }
}
