/*
 * Builds a StaffAccessRegistry directly and replaces its policy to test exemptions, the monitored
 * rare-ore names and the GUI language. As used here, StaffPolicy takes the staff UUIDs, the exempt
 * checks for each UUID, a language and the ore names.
 */
package anticheat.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.core.AntiCheatPlugin;
import anticheat.staff.StaffAccessRegistry.StaffPolicy;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;

class StaffAccessRegistryTest {
    private final AntiCheatPlugin plugin = new AntiCheatPlugin();
    private final UUID staff = UUID.randomUUID();
    private final UUID other = UUID.randomUUID();

    StaffAccessRegistryTest() {
        plugin.init(null, new PluginDescriptionFile(Map.of("name", "AntiCheat")), new File("unconfigured"));
    }

    @Test
    void exemptionsHoldOnlyForStaff() {
        StaffAccessRegistry registry = new StaffAccessRegistry(plugin, "it");
        registry.replace(new StaffPolicy(Set.of(staff),
                Map.of(staff, Set.of("ReachCheck"), other, Set.of("ReachCheck")), "it", Set.of()));
        // The check name matches after trimming and ignoring case. The other player has an
        // exemption in the map but is not staff, so it gets none.
        assertTrue(registry.isExempt(staff, " reachcheck "));
        assertFalse(registry.isExempt(staff, "HitboxCheck"));
        assertFalse(registry.isExempt(other, "ReachCheck"));
    }

    @Test
    void onlyPlainMaterialNamesAreMonitored() {
        StaffAccessRegistry registry = new StaffAccessRegistry(plugin, "it");
        registry.replace(new StaffPolicy(Set.of(), Map.of(), "it", Set.of("diamond_ore", "emerald ore", " GOLD_ORE")));
        // diamond_ore is upper-cased and kept. "emerald ore", with its space, and " GOLD_ORE",
        // with its leading space, are both left out.
        assertEquals(Set.of("DIAMOND_ORE"), registry.monitoredRareOreNames());
    }

    @Test
    void languageIsEnglishItalianOrTheFallback() {
        // " EN " is read as en. A policy naming de then gives it, and a blank one gives en.
        StaffAccessRegistry registry = new StaffAccessRegistry(plugin, " EN ");
        assertEquals("en", registry.guiLanguage());
        registry.replace(new StaffPolicy(Set.of(), Map.of(), "de", Set.of()));
        assertEquals("it", registry.guiLanguage());
        registry.replace(new StaffPolicy(Set.of(), Map.of(), " ", Set.of()));
        assertEquals("en", registry.guiLanguage());
    }
}
