/*
 * Loads the plugin into a fresh StandInServer and checks three things: which listeners it
 * registers, that a non-staff player is refused the menu, and that a ReachCheck violation still
 * queued at shutdown ends up in the SQLite offline database.
 */
package anticheat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.checks.combat.CombatListener;
import anticheat.checks.inventory.InventoryListener;
import anticheat.checks.movement.BlockBreakListener;
import anticheat.checks.movement.MovementListener;
import anticheat.gui.AntiCheatGui;
import anticheat.player.PlayerLifecycleListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The host enables the plugin with every part joined, and stopping it persists queued violations. */
class PluginLifecycleTest {

    @Test
    void enablesEveryListenerAndPersistsQueuedViolationsOnStop() throws Exception {
        // Deleting the database first means any ReachCheck row found later was written during this
        // run.
        Files.deleteIfExists(Path.of("anticheat_offline.db"));
        StandInServer server = new StandInServer(Path.of("servers", "PluginLifecycleTest"));
        server.load(getClass().getClassLoader());

        // Comparing the sets of listener classes fails on any missing or extra type, whatever the
        // order or the number of instances.
        Set<Class<?>> listeners = server.getPluginManager().getListeners().stream()
                .map(Object::getClass).collect(Collectors.toSet());
        assertEquals(Set.of(PlayerLifecycleListener.class, CombatListener.class, MovementListener.class,
                BlockBreakListener.class, InventoryListener.class, AntiCheatGui.class), listeners);

        Player player = server.join("Lifecycle");
        server.command(player, "anticheat");
        assertTrue(player.shown().contains("chat: Non hai accesso al menu anticheat."), player.shown().toString());

        // Three hits from six blocks away flag ReachCheck, which waits in the queue for the next batch.
        var target = server.spawn(EntityType.ZOMBIE, 0.5, 64, 6.5);
        for (int i = 0; i < 3; i++) server.attack(player, target);
        // The server stops right after the hits, so the queued violation must be written to the
        // database during shutdown.
        server.stop();

        try (Connection db = DriverManager.getConnection("jdbc:sqlite:anticheat_offline.db");
             PreparedStatement query = db.prepareStatement(
                     "SELECT COUNT(*) FROM violation_queue WHERE player_name = ? AND check_name = 'ReachCheck'")) {
            query.setString(1, "Lifecycle");
            ResultSet rows = query.executeQuery();
            // The test asks for at least one row rather than an exact count, so it holds however
            // many of the three hits were queued.
            assertTrue(rows.next() && rows.getInt(1) >= 1);
        }
    }
}
