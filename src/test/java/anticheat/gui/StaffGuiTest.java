/*
 * Works the staff menu through clicks and drags, reading each screen from the last line shown to
 * the player. One test turns ReachCheck off from the combat page, checks that the change is saved
 * to config.yml, and checks that ReachCheck stops reporting. The other checks that non-staff
 * players are refused and which clicks and drags on the menu are cancelled.
 */
package anticheat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.StandInTest;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The staff menu opened by command. */
class StaffGuiTest extends StandInTest {

    @Test
    void staffSwitchACheckOffFromTheMenu() throws Exception {
        Player staff = server.join("Admin");
        cloud.staff(staff.getUniqueId());
        syncPolicy();

        server.command(staff, "anticheat");
        assertTrue(lastShown(staff).startsWith("menu: Anticheat |"), lastShown(staff));
        // Slot 10 opens the combat page. Clicking its slot 0, Reach, swaps the iron sword for gray
        // dye.
        server.click(staff, 10, null);
        assertTrue(lastShown(staff).startsWith("menu: Controlli di combattimento | 0 IRON_SWORD Reach"), lastShown(staff));
        server.click(staff, 0, null);
        assertTrue(lastShown(staff).startsWith("menu: Controlli di combattimento | 0 GRAY_DYE Reach"), lastShown(staff));
        FileConfiguration saved = new FileConfiguration();
        // Reads the saved file back to prove the toggle was written to disk, not only kept in
        // memory.
        try (Reader reader = Files.newBufferedReader(Path.of("servers/StaffGuiTest/plugins/AntiCheat/config.yml"))) {
            saved.load(reader);
        }
        assertEquals(false, saved.get("checks.combat.reach.enabled"));
        // Slot 49 returns to the main menu, and slot 22 there closes it.
        server.click(staff, 49, null);
        assertTrue(lastShown(staff).startsWith("menu: Anticheat |"), lastShown(staff));
        server.click(staff, 22, null);
        assertEquals("menu closed", lastShown(staff));

        // ReachCheck no longer reports; HitboxCheck, still on, does.
        hitFromAfar(staff, 4);
        awaitViolation("Admin", "HitboxCheck");
        assertFalse(reported("Admin", "ReachCheck"));
    }

    @Test
    void othersAreRefusedAndMenuItemsStayPut() {
        Player guest = server.join("Guest");
        server.command(guest, "anticheat");
        assertEquals("chat: Non hai accesso al menu anticheat.", lastShown(guest));

        Player keeper = server.join("Keeper");
        cloud.staff(keeper.getUniqueId());
        syncPolicy();
        server.command(keeper, "anticheat");
        assertTrue(server.click(keeper, 4, null).isCancelled());
        assertTrue(server.click(keeper, 30, null).isCancelled());
        // A drag that touches slot 12 is cancelled, but one over slots 30 and 40 is allowed, even
        // though a click on 30 is cancelled.
        assertTrue(server.drag(keeper, Set.of(12, 40)).isCancelled());
        assertFalse(server.drag(keeper, Set.of(30, 40)).isCancelled());
    }
}
