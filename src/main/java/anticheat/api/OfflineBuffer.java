/*
 * Keeps a local SQLite queue of violations and resends them to the API in the background.
 * enqueueViolation inserts a row from the caller's thread. A single daemon scheduler thread,
 * started by the constructor, runs flushQueue 45 s after construction and then every 60 s. Each
 * flush reads up to 50 of the oldest rows, rebuilds each CheckViolation, sends it through
 * ApiClient and deletes it once the send completes. A failed send increments the row's retry_count
 * and ends the batch, unless that row has now failed ten times, in which case it is deleted. Both
 * threads share one JDBC connection. Nothing is sent until setApiClient has been called, and
 * shutdown stops the scheduler before it closes the connection.
 */
package anticheat.api;

import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Offline Buffer — local SQLite queue with retry logic
 *
 * 1. Saves violations to a local SQLite database
 * 2. A background task periodically resends the queued violations
 * 3. Entries that keep failing are dropped after a fixed number of attempts
 */
public class OfflineBuffer {

    private final Plugin plugin;
    /**
     * Runs every flush on one daemon thread, so flushes never overlap and the thread does not keep
     * the JVM alive.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Stays null if the driver cannot be loaded or the connection cannot be opened; enqueue, flush
     * and getQueueSize then return early.
     */
    private Connection connection;
    /**
     * Assigned after construction through setApiClient; until then each scheduled flush logs a
     * warning and returns without touching the queue.
     */
    private ApiClient apiClient;

    /**
     * A relative SQLite path, so the file is created in the process working directory.
     */
    private static final String DB_FILE = "anticheat_offline.db";
    /**
     * Caps the rows sent per flush: for example, 120 queued rows with no failures need three
     * flushes (50, 50, 20), about two minutes apart from the first.
     */
    private static final int BATCH_SIZE = 50;
    private static final int INITIAL_RETRY_SECONDS = 30;
    private static final int MAX_RETRY_SECONDS = 300;
    private static final int FLUSH_INTERVAL_SECONDS = 60;
    /**
     * The first flush runs 45 s after construction; later flushes start every 60 s at a fixed
     * rate.
     */
    private static final int FLUSH_INITIAL_DELAY_SECONDS = 45;
    /**
     * Compared with the stored retry_count plus one, so a row is dropped on its tenth failed send.
     */
    private static final int MAX_RETRY_COUNT = 10;

    private int retryDelaySeconds = INITIAL_RETRY_SECONDS;
    /**
     * Starts true and drops to false after any flush with a failed send; it only changes what gets
     * logged.
     */
    private boolean isOnline = true;

    public OfflineBuffer(Plugin plugin) {
        this.plugin = plugin;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "anticheat-offline-buffer");
            t.setDaemon(true);
            return t;
        });
        // The database is opened before the flush task is scheduled, so the task's null check sees
        // a connection whenever initialization succeeded.
        initializeDatabase();
        startFlushTask();
    }

    /**
     * Sets the ApiClient for flushing the queue.
     */
    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Initializes the SQLite database and creates the violation queue table.
     */
    private void initializeDatabase() {
        try {
            // Load SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");

            String url = "jdbc:sqlite:" + DB_FILE;
            connection = DriverManager.getConnection(url);
            // Each insert, delete and update commits on its own. If the process stops between a
            // successful send and its delete, the row stays queued and is sent again.
            connection.setAutoCommit(true);

            // Create violation queue table
            try (Statement stmt = connection.createStatement()) {
                // retry_count defaults to 0, so inserts need not set it; last_retry_at stays null
                // until the first failed resend.
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS violation_queue (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        check_name TEXT NOT NULL,
                        category TEXT NOT NULL,
                        severity TEXT NOT NULL,
                        points INTEGER NOT NULL,
                        metrics TEXT NOT NULL,
                        created_at TEXT NOT NULL,
                        retry_count INTEGER DEFAULT 0,
                        last_retry_at TEXT
                    )
                """);

                // Backs the ORDER BY created_at that flushQueue uses to pick the oldest rows.
                stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_created_at
                    ON violation_queue(created_at)
                """);
            }

            plugin.getLogger().info("Offline buffer initialized: " + DB_FILE);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize offline buffer", e);
        }
    }

    /**
     * Adds a violation to the offline queue.
     */
    public void enqueueViolation(String playerUuid, String playerName, CheckViolation violation) {
        if (connection == null) {
            plugin.getLogger().warning("Cannot enqueue violation: database not initialized");
            return;
        }

        try {
            Gson gson = new Gson();
            // Stores the metrics map as JSON text; flushQueue parses it back with Gson into a
            // plain Map.
            String metricsJson = gson.toJson(violation.metrics());

            String sql = """
                INSERT INTO violation_queue
                (player_uuid, player_name, check_name, category, severity, points, metrics, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """;

            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid);
                pstmt.setString(2, playerName);
                pstmt.setString(3, violation.checkName());
                // Enum constants are stored by name so that valueOf can restore them during a
                // flush.
                pstmt.setString(4, violation.category().name());
                pstmt.setString(5, violation.severity().name());
                pstmt.setInt(6, violation.points());
                pstmt.setString(7, metricsJson);
                // created_at records when the row was queued, not violation.timestamp(). The
                // resent violation carries this enqueue time as its timestamp.
                pstmt.setString(8, Instant.now().toString());
                pstmt.executeUpdate();
            }

            // Logged only while the last flush had a failure.
            if (!isOnline) {
                plugin.getLogger().info("Buffered violation offline: " +
                    violation.checkName() + " for " + playerName);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to enqueue violation", e);
        }
    }

    /**
     * Starts the background task that flushes the queue periodically.
     */
    private void startFlushTask() {
        // The try/catch inside the task matters because a task that throws ends all later runs of
        // a fixed-rate schedule.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                flushQueue();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error during flush task", e);
            }
        }, FLUSH_INITIAL_DELAY_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Flushes queued violations by resending them to the cloud API.
     * Uses batch size control and respects rate limiting.
     */
    private void flushQueue() {
        if (connection == null) {
            return;
        }

        // Validate apiClient is set before attempting to flush
        if (apiClient == null) {
            plugin.getLogger().warning("[OfflineBuffer] Cannot flush queue: apiClient is null. Will retry later.");
            return;
        }

        // Skip while rate limited
        if (apiClient.isRateLimited()) {
            // Converted to whole seconds for the log by integer division: for example, 4500 ms
            // prints as 4s.
            final long remainingMs = apiClient.getRateLimitedUntil() - System.currentTimeMillis();
            plugin.getLogger().info("[OfflineBuffer] Skipping flush: rate limited for " + (remainingMs / 1000) + "s");
            return;
        }

        // Fetch batch of violations to resend
        List<QueuedViolation> batch = new ArrayList<>();

        // The whole batch is read and the result set closed before any send, delete or retry
        // update runs on the same connection.
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(
                 "SELECT * FROM violation_queue ORDER BY created_at ASC LIMIT " + BATCH_SIZE
             )) {

            while (rs.next()) {
                batch.add(mapResultSetToViolation(rs));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to fetch batch from queue", e);
            return;
        }

        if (batch.isEmpty()) {
            return; // Nothing to send
        }

        boolean allSent = true;
        // Captured before the loop because every success sets isOnline back to true; the saved
        // value decides whether to log that the connection was restored.
        boolean wasOnline = isOnline;

        // Resend each violation
        for (QueuedViolation queued : batch) {
            try {
                // Deserialize violation
                Gson gson = new Gson();
                // Gson turns JSON numbers in an untyped Map into Double, so integer metrics come
                // back as doubles.
                Map<String, Object> metrics = gson.fromJson(queued.metrics, Map.class);

                // Any failure here, such as a stored category or severity name with no matching
                // constant, lands in the catch below and counts as a failed send.
                CheckViolation.Severity severity = CheckViolation.Severity.valueOf(queued.severity);
                CheckCategory category = CheckCategory.valueOf(queued.category);

                CheckViolation violation = new CheckViolation(
                    queued.checkName,
                    category,
                    severity,
                    queued.points,
                    metrics,
                    Instant.parse(queued.createdAt).toEpochMilli()
                );

                // Try to send via API client
                apiClient.sendViolation(
                    UUID.fromString(queued.playerUuid),
                    queued.playerName,
                    violation
                ).get(10, TimeUnit.SECONDS); // Wait up to 10 seconds

                // Success - delete from queue
                deleteFromQueue(queued.id);
                // Each success marks the buffer online and resets the delay value shown in the
                // failure log.
                isOnline = true;
                retryDelaySeconds = INITIAL_RETRY_SECONDS; // Reset on success

            } catch (Exception e) {
                allSent = false;
                // Unwraps the ExecutionException thrown by the future's get so the log names the
                // send's own error.
                final Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                plugin.getLogger().log(Level.WARNING,
                    "[OfflineBuffer] Failed to resend queued violation id=" + queued.id
                    + " check=" + queued.checkName
                    + " retryCount=" + queued.retryCount
                    + " (" + cause.getClass().getSimpleName() + ": " + cause.getMessage() + ")", e);
                // Increments the stored count before the drop decision; queued.retryCount still
                // holds the value read at fetch time.
                updateRetryInfo(queued.id);

                // After MAX_RETRY_COUNT failed attempts the entry is dropped
                // so it cannot stay in the queue forever.
                if (queued.retryCount + 1 >= MAX_RETRY_COUNT) {
                    // For example, a row read with retryCount 9 fails again, 9 + 1 reaches 10, and
                    // it is deleted here rather than retried.
                    plugin.getLogger().warning("[OfflineBuffer] Giving up on violation id=" + queued.id
                        + " after " + (queued.retryCount + 1) + " failed attempts, dropping it");
                    deleteFromQueue(queued.id);
                    continue; // Try the next entry in this batch
                }

                // The remaining rows stay queued for the next flush. Because rows are taken oldest
                // first, a row that keeps failing is retried at the head of each flush until it is
                // dropped.
                break; // Stop processing the batch on failure
            }
        }

        // Update online status
        if (!allSent) {
            // Also reached when the only failure was a row that was just dropped, so the buffer
            // still counts as offline.
            isOnline = false;
            plugin.getLogger().warning("Cloud unreachable, violations buffered locally. " +
                "Next retry in " + retryDelaySeconds + "s");
        } else if (!wasOnline && batch.size() > 0) {
            // Runs only when every fetched row was sent, so batch.size() equals the number of rows
            // delivered.
            plugin.getLogger().info("Cloud connection restored, flushed " +
                batch.size() + " buffered violations");
        }
    }

    /**
     * Deletes a violation from the queue.
     */
    private void deleteFromQueue(long id) {
        // If the delete fails, it is only logged and the row stays queued, so the next flush sends
        // it again.
        try (PreparedStatement pstmt = connection.prepareStatement(
            "DELETE FROM violation_queue WHERE id = ?")) {
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to delete from queue", e);
        }
    }

    /**
     * Updates retry information for a failed send attempt.
     */
    private void updateRetryInfo(long id) {
        // Increments retry_count in SQL rather than writing the in-memory value, and stamps
        // last_retry_at with the current instant.
        try (PreparedStatement pstmt = connection.prepareStatement(
            "UPDATE violation_queue SET retry_count = retry_count + 1, last_retry_at = ? WHERE id = ?")) {
            pstmt.setString(1, Instant.now().toString());
            pstmt.setLong(2, id);
            pstmt.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update retry info", e);
        }
    }

    /**
     * Maps a database result set row to a QueuedViolation.
     */
    private QueuedViolation mapResultSetToViolation(ResultSet rs) throws SQLException {
        // Column labels must match the table created in initializeDatabase; a renamed column makes
        // the read throw, and that batch fetch is abandoned.
        return new QueuedViolation(
            rs.getLong("id"),
            rs.getString("player_uuid"),
            rs.getString("player_name"),
            rs.getString("check_name"),
            rs.getString("category"),
            rs.getString("severity"),
            rs.getInt("points"),
            rs.getString("metrics"),
            rs.getString("created_at"),
            rs.getInt("retry_count"),
            rs.getString("last_retry_at")
        );
    }

    /**
     * Gets the current queue size.
     */
    public int getQueueSize() {
        if (connection == null) return 0;

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM violation_queue")) {

            // Returns 0 both for an empty queue and when the query fails.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shutdown the offline buffer and close the database connection.
     */
    public void shutdown() {
        // Waits for a running flush, which waits up to 10 s for its send, so the connection does
        // not close beneath its delete or retry update.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still goes on to close the connection.
            Thread.currentThread().interrupt();
        }
        // Runs whether or not the scheduler finished within the wait.
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error closing database", e);
        }
    }

    /**
     * Internal class representing a queued violation.
     */
    private record QueuedViolation(
        long id,
        String playerUuid,
        String playerName,
        String checkName,
        String category,
        String severity,
        int points,
        String metrics,
        String createdAt,
        int retryCount,
        String lastRetryAt
    ) {}
}
