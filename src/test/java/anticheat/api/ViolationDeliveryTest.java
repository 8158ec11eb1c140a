package anticheat.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.StandInTest;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The cooldown summary, and what 503 and 429 answers do to queued violations. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViolationDeliveryTest extends StandInTest {

    @Test
    @Order(1)
    void secondFlagWithinCooldownIsHeldBackAndSummarised() {
        // Four far hits make ReachCheck flag on the third and fourth. Only two ReachCheck posts
        // arrive, and one of them is a summary carrying occurrences_in_window of 2.
        hitFromAfar(server.join("Repeater"), 4);
        JsonObject summary = awaitPost(VIOLATION, violation("Repeater", "ReachCheck")
                .and(body -> body.getAsJsonObject("metrics").has("occurrences_in_window")));
        assertEquals(2, summary.getAsJsonObject("metrics").get("occurrences_in_window").getAsInt());
        assertEquals(2, posts(VIOLATION).stream().filter(violation("Repeater", "ReachCheck")).count());
    }

    @Test
    @Order(2)
    void serverErrorGoesToTheOfflineQueueAndIsResentLater() {
        cloud.status(503, null);
        hitFromAfar(server.join("Unlucky"), 3);
        // A 503 answer puts the violation into the SQLite offline queue instead of losing it.
        await(() -> queuedRows("Unlucky") > 0, 20);
        cloud.status(0, null);
        // The offline queue is flushed 45 s after enable, then every minute.
        await(() -> reported("Unlucky", "ReachCheck") && queuedRows("Unlucky") == 0, 75);
    }

    @Test
    @Order(3)
    void rateLimitPausesSendingForTheRetryAfter() {
        // Every request is answered 429 with a retry delay of 12 s until the status is reset. The
        // violation may only be accepted 12 s or more after the first 429 was seen.
        cloud.status(429, "12");
        Player player = server.join("Limited");
        await(() -> cloud.requests().stream().anyMatch(r -> r.status() == 429), 20);
        long limitedAt = System.currentTimeMillis();
        cloud.status(0, null);
        hitFromAfar(player, 3);
        awaitViolation("Limited", "ReachCheck");
        assertTrue(System.currentTimeMillis() - limitedAt >= 12_000);
    }
}
