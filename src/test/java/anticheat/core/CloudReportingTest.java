/*
 * Checks what the plugin posts to the cloud: join and leave events with the player's UUID, ping
 * and client brand, a heartbeat with versions, TPS and player count, and a snapshot of each online
 * player. Each test waits for a post that matches both its path and its body.
 */
package anticheat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anticheat.StandInTest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Join and leave, heartbeat, live snapshot. */
class CloudReportingTest extends StandInTest {

    @Test
    void joinAndLeaveReachTheCloudWithPingAndBrand() {
        Player player = server.join("Joiner");
        JsonObject join = awaitPost("/api/v1/events/player/join", body -> body.get("playerName").getAsString().equals("Joiner"));
        assertEquals(player.getUniqueId().toString(), join.get("playerUuid").getAsString());
        // These are the ping and brand a newly joined player has on the test server.
        assertEquals(30, join.get("ping").getAsInt());
        assertEquals("vanilla", join.get("brand").getAsString());

        server.quit(player);
        awaitPost("/api/v1/events/player/leave", body -> body.get("playerUuid").getAsString().equals(player.getUniqueId().toString()));
    }

    @Test
    void heartbeatCarriesVersionsTpsAndPlayersOnline() {
        // Waiting for a heartbeat that shows 19.5 proves it reads the current TPS rather than an
        // earlier value. TPS is then set back to 20, the value the snapshot test expects.
        server.setTps(19.5);
        JsonObject heartbeat = awaitPost("/api/v1/events/heartbeat", body -> body.get("tps").getAsDouble() == 19.5);
        server.setTps(20.0);
        assertEquals("StandInServer", heartbeat.get("softwareName").getAsString());
        assertEquals("1.21.4", heartbeat.get("mcVersion").getAsString());
        assertEquals("1.0.0", heartbeat.get("pluginVersion").getAsString());
        assertEquals(server.getOnlinePlayers().size(), heartbeat.get("playersOnline").getAsInt());
    }

    @Test
    void snapshotCarriesEachOnlinePlayersFigures() {
        Player player = server.join("Watched");
        // The ping changes after join, so the test waits for a snapshot that shows 85. This proves
        // each snapshot reads the current ping.
        player.ping = 85;
        JsonObject entry = await(() -> posts("/api/v1/events/players/snapshot").stream()
                .flatMap(body -> body.getAsJsonArray("players").asList().stream().map(JsonElement::getAsJsonObject))
                .filter(p -> p.get("playerName").getAsString().equals("Watched") && p.get("ping").getAsInt() == 85)
                .findFirst().orElse(null), 20);
        assertEquals(player.getUniqueId().toString(), entry.get("playerUuid").getAsString());
        assertEquals("vanilla", entry.get("clientBrand").getAsString());
        assertEquals(20.0, entry.get("serverTps").getAsDouble());
    }
}
