package anticheat.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.StandInTest;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Pending punishments are carried out and acknowledged; a kick for an absent player waits. */
class PunishmentTest extends StandInTest {

    @Test
    void punishmentsAreCarriedOutAndAcknowledged() {
        Player kicked = server.join("Kicked");
        Player warned = server.join("Warned");
        UUID banned = StandInServer.uuidOf("Banned");
        cloud.punish(kicked.getUniqueId(), "KICK", "flying");
        cloud.punish(warned.getUniqueId(), "WARN", "spam");
        cloud.punish(banned, "BAN", "x-ray");
        String waiting = cloud.punish(StandInServer.uuidOf("Away"), "KICK", "later");

        // The pending set shrinks as the plugin acknowledges each punishment and should end with
        // only the absent player's kick.
        await(() -> cloud.pendingPunishments().equals(Set.of(waiting)), 20);
        assertNull(server.player("Kicked"));
        assertTrue(kicked.shown().contains("kicked: flying"));
        assertTrue(warned.shown().contains("chat: §c[AntiCheat] WARNING: spam"));
        assertTrue(server.isBanned(banned));

        long polls = punishmentPolls();
        // Two further polls must pass, so the absent player's kick has been fetched again and
        // still not acknowledged.
        await(() -> punishmentPolls() > polls + 1, 20);
        assertEquals(Set.of(waiting), cloud.pendingPunishments());
    }

    private static long punishmentPolls() {
        return cloud.requests().stream().filter(r -> r.path().equals("/api/v1/punishments/pending")).count();
    }
}
