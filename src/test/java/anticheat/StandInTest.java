package anticheat;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;

import standin.CloudStandIn;
import standin.StandInServer;

/**
 * Runs the plugin on StandInServer, with its config pointed at a CloudStandIn, once per test class.
 * The test thread is the server thread: it ticks the server while it waits.
 */
public abstract class StandInTest {
    protected static final String VIOLATION = "/api/v1/events/violation";

    protected static CloudStandIn cloud;
    protected static StandInServer server;

    @BeforeAll
    static void startServer(TestInfo info) throws Exception {
        // The queue file sits in the working directory, shared by all test classes; deleting it
        // keeps earlier rows out of queuedRows.
        Files.deleteIfExists(Path.of("anticheat_offline.db"));
        cloud = new CloudStandIn(0, "local-dev-key");
        // One server directory per test class.
        Path directory = Path.of("servers", info.getTestClass().orElseThrow().getSimpleName());
        Path dataFolder = Files.createDirectories(directory.resolve("plugins/AntiCheat"));
        String config = new String(StandInTest.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(dataFolder.resolve("config.yml"), config.replace("http://127.0.0.1:8085", cloud.url()));
        server = new StandInServer(directory);
        server.load(StandInTest.class.getClassLoader());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        cloud.stop();
    }

    /** Ticks the server until found gives a value, failing after the timeout. */
    protected static <T> T await(Supplier<T> found, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        for (T value = found.get(); ; value = found.get()) {
            // null and Boolean.FALSE mean not yet; any other value, TRUE included, ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > deadline) fail("Nothing came within " + seconds + " s");
            // The plugin's timers only run when the server ticks, and this thread is the server
            // thread.
            server.tick();
            pause(10);
        }
    }

    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The bodies of the POSTs to path that the cloud accepted. */
    protected static List<JsonObject> posts(String path) {
        return cloud.requests().stream().filter(r -> r.path().equals(path) && r.status() == 200)
                .map(r -> JsonParser.parseString(r.body()).getAsJsonObject()).toList();
    }

    protected static JsonObject awaitPost(String path, Predicate<JsonObject> matches) {
        return await(() -> posts(path).stream().filter(matches).findFirst().orElse(null), 30);
    }

    protected static Predicate<JsonObject> violation(String player, String check) {
        return body -> body.get("playerName").getAsString().equals(player) && body.get("checkName").getAsString().equals(check);
    }

    protected static JsonObject awaitViolation(String player, String check) {
        return awaitPost(VIOLATION, violation(player, check));
    }

    protected static boolean reported(String player, String check) {
        return posts(VIOLATION).stream().anyMatch(violation(player, check));
    }

    /** Waits for the plugin's next staff-policy fetch, so what the cloud was just told is in force. */
    protected static void syncPolicy() {
        long before = policyFetches();
        // Waits for a fetch that starts after the call, so the cloud's latest policy is the one
        // requested.
        await(() -> policyFetches() > before, 20);
        // The count rises when the request arrives, before the plugin has applied the answer; the
        // pause gives it time.
        pause(1000);
    }

    private static long policyFetches() {
        return cloud.requests().stream().filter(r -> r.path().equals("/api/v1/events/staff-access")).count();
    }

    /** Rows of the player's waiting in the offline queue. */
    protected static int queuedRows(String player) {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:anticheat_offline.db");
             PreparedStatement query = db.prepareStatement("SELECT COUNT(*) FROM violation_queue WHERE player_name = ?")) {
            query.setString(1, player);
            ResultSet rows = query.executeQuery();
            // A player with no queued rows gives 0.
            return rows.next() ? rows.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the third hit on, each hit from six blocks away flags ReachCheck; the fourth also flags HitboxCheck. */
    protected static void hitFromAfar(Player player, int hits) {
        // z 6.5 is six blocks from the join point at z 0.5.
        LivingEntity target = server.spawn(EntityType.ZOMBIE, 0.5, 64, 6.5);
        for (int i = 0; i < hits; i++) server.attack(player, target);
    }

    /** Joins, then stands on the floor at the given column instead of the join point. */
    protected static Player joinAt(String name, int x, int z) {
        Player player = server.join(name);
        // +0.5 centres the player on the block; y is one above the floor.
        player.setLocation(new Location(server.world(), x + 0.5, World.FLOOR_Y + 1, z + 0.5, 0, 0));
        return player;
    }

    /** Moves by the given offsets, keeping the rotation. */
    protected static void walk(Player player, double dx, double dy, double dz) {
        Location at = player.getLocation();
        server.move(player, at.getX() + dx, at.getY() + dy, at.getZ() + dz, at.getYaw(), at.getPitch());
    }

    private static int column;

    /** Breaks blocks of the type set deep in the stone, far enough apart to stay concealed. */
    protected static void mine(Player miner, Material type, int count) {
        for (int i = 0; i < count; i++) {
            // column is static, so every call goes on to fresh spots; stepping x by 2 leaves a
            // stone block between neighbours.
            int x = 2 * column++;
            server.setBlock(x, 30, 0, type);
            server.breakBlock(miner, x, 30, 0);
        }
    }

    protected static String lastShown(Player player) {
        // Throws when nothing was shown yet.
        return player.shown().get(player.shown().size() - 1);
    }
}
