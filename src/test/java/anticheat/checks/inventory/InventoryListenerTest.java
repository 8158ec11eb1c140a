package anticheat.checks.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import anticheat.StandInTest;

import com.google.gson.JsonObject;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Armor clicks and hand swaps faster than one a tick flag AutoArmorCheck; slower ones do not. */
class InventoryListenerTest extends StandInTest {

    /**
     * Between slow clicks, reaching ReachCheck shows reports are flowing, so the missing
     * AutoArmorCheck report is not just a late one.
     */
    @Test
    void autoArmorFlagsArmorChangesFasterThanOneATick() {
        Player player = server.join("Dresser");
        // Slow changes fall in separate ticks and seconds, whose counts start again from zero.
        for (int i = 0; i < 7; i++) {
            server.click(player, 5, Material.IRON_HELMET);
            // 25 ticks is more than the 20 of a second, so each click opens a new tick and a new
            // second.
            for (int tick = 0; tick < 25; tick++) server.tick();
        }
        hitFromAfar(player, 3);
        awaitViolation("Dresser", "ReachCheck");
        assertFalse(reported("Dresser", "AutoArmorCheck"));

        server.click(player, 5, Material.DIAMOND_HELMET);
        server.click(player, 6, Material.DIAMOND_CHESTPLATE);
        server.swap(player, Material.DIAMOND_LEGGINGS);
        server.swap(player, Material.DIAMOND_BOOTS);

        // Two clicks and two swaps in one tick count alike: 4 per tick and 4 per second.
        JsonObject metrics = awaitViolation("Dresser", "AutoArmorCheck").getAsJsonObject("metrics");
        assertEquals(4, metrics.get("changes_per_tick").getAsInt());
        assertEquals(4, metrics.get("changes_per_second").getAsInt());
    }
}
