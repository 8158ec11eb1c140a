/*
 * Sends anticheat data to a configured HTTP backend as JSON and applies what the backend sends
 * back. Outgoing data covers heartbeats, player join and leave events, live snapshots and
 * violations; incoming data covers staff policy and pending punishments, and punishments are
 * applied on the server's main thread. Violations first pass an exemption predicate and a
 * per-player, per-check five-second cooldown, which folds repeats into one follow-up report
 * carrying an occurrence count. Queued violations go to a capped in-memory queue that a scheduler
 * drains in small batches, and failures spill to an offline buffer supplied through
 * setOfflineBuffer. A shared rateLimitedUntil deadline is pushed out by exponential backoff with
 * jitter on each HTTP 429, and snapshots, polls and batch flushes skip while it lies in the
 * future.
 */
package anticheat.api;

import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.LivePlayerTelemetry;
import anticheat.staff.StaffAccessRegistry;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.papermc.paper.ban.BanListType;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Construction starts both fixed-rate schedules at once, so an instance begins pruning cooldowns
 * and flushing the queue as soon as it exists; shutdown is the only place these pools are stopped.
 */
public class ApiClient {

    private final Plugin plugin;
    private final PluginConfig config;
    private final HttpClient http;
    private final Gson gson = new Gson();
    /**
     * Not final and null until setOfflineBuffer is called. While it is null, every spill path logs
     * a severe message and drops the violation, and shutdown persists nothing.
     */
    private OfflineBuffer offlineBuffer;
    private final Server bukkitServer;

    /**
     * Unbounded queue; the MAX_QUEUE_SIZE cap is enforced by callers, which check size() before
     * offer and divert to the offline buffer once 5000 items are waiting.
     */
    private final LinkedBlockingQueue<QueuedViolation> violationQueue = new LinkedBlockingQueue<>();
    /**
     * Each flush tick drains at most 25 items, so a backlog of 100 needs four ticks, about 20
     * seconds, to leave the queue.
     */
    private static final int BATCH_SIZE = 25;
    private static final int BATCH_INTERVAL_SECONDS = 5;
    private static final int MAX_QUEUE_SIZE = 5000;
    /**
     * This pool is handed to the HttpClient as its executor, so async response callbacks in this
     * class run on these threads, not on the server thread.
     */
    private static final int HTTP_EXECUTOR_THREADS = 4;
    /**
     * The two flags keep at most one live snapshot and one punishment poll outstanding; a call
     * made while its flag is set is dropped, not deferred.
     */
    private final AtomicBoolean liveSnapshotInFlight = new AtomicBoolean();
    private final AtomicBoolean punishmentPollInFlight = new AtomicBoolean();

    private static final long VIOLATION_COOLDOWN_SECONDS = 5;
    /**
     * Keyed by cooldownKey (uuid:checkName); an entry exists from the first sent report of a
     * window until its delayed flush or the periodic cleanup removes it.
     */
    private final ConcurrentHashMap<String, CooldownEntry> cooldownMap = new ConcurrentHashMap<>();
    /**
     * A single thread runs both the delayed cooldown flushes and the periodic cleanup, so those
     * tasks never run concurrently with each other.
     */
    private final ScheduledExecutorService cooldownScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "anticheat-cooldown");
        t.setDaemon(true);
        return t;
    });

    /**
     * Besides the periodic flush, this thread also runs the 100 ms delayed steps of
     * sendBatchSequentially.
     */
    private final ScheduledExecutorService batchScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "anticheat-batch");
        t.setDaemon(true);
        return t;
    });

    private final ExecutorService httpExecutor = Executors.newFixedThreadPool(HTTP_EXECUTOR_THREADS, r -> {
        Thread t = new Thread(r, "anticheat-http");
        t.setDaemon(true);
        return t;
    });

    /**
     * Backoff is kept between 1 second and 5 minutes; the cap applies to Retry-After values and to
     * the doubled exponential delay.
     */
    private static final long MIN_RATE_LIMIT_BACKOFF_MS = 1_000;
    private static final long MAX_RATE_LIMIT_BACKOFF_MS = 300_000;
    /**
     * Epoch milliseconds before which rate-limit-aware calls skip; 0 means no limit has been
     * applied yet. It only ever moves later while set.
     */
    private volatile long rateLimitedUntil = 0L;
    /**
     * Counts 429 responses since the last reset and sets the exponent of the backoff in
     * applyRateLimitBackoff.
     */
    private final AtomicInteger consecutiveRateLimits = new AtomicInteger();
    /**
     * Defaults to a predicate that exempts nobody; volatile so a replacement set from another
     * thread is seen by later reports.
     */
    private volatile BiPredicate<UUID, String> violationExemption = (uuid, checkName) -> false;

    public ApiClient(Plugin plugin, PluginConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.bukkitServer = plugin.getServer();
        // Requests are pinned to HTTP/1.1, and the connect timeout uses the same configured
        // seconds that each request later uses as its overall timeout.
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .executor(httpExecutor)
                .connectTimeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
                .build();

        // Cleanup runs every 30 seconds (5 × 6), first after 30 seconds.
        cooldownScheduler.scheduleAtFixedRate(this::cleanupCooldownMap,
                VIOLATION_COOLDOWN_SECONDS * 6,
                VIOLATION_COOLDOWN_SECONDS * 6,
                TimeUnit.SECONDS);

        // The first flush runs 5 seconds after construction, then every 5 seconds; fixed rate
        // means a slow run delays the next rather than overlapping it.
        batchScheduler.scheduleAtFixedRate(this::flushBatch,
                BATCH_INTERVAL_SECONDS,
                BATCH_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    /**
     * Uses wall-clock time, so a clock jump changes how long the limit lasts.
     */
    public boolean isRateLimited() {
        return System.currentTimeMillis() < rateLimitedUntil;
    }

    public long getRateLimitedUntil() {
        return rateLimitedUntil;
    }

    /**
     * Passing null restores the never-exempt default, so the field is never null when isExempt
     * reads it.
     */
    public void setViolationExemption(BiPredicate<UUID, String> violationExemption) {
        this.violationExemption = violationExemption == null
                ? (uuid, checkName) -> false
                : violationExemption;
    }

    /**
     * Strips the " (correlated)" suffix so a correlated variant shares the exemption of its base
     * check; for example "Reach (correlated)" is tested as "Reach".
     */
    private boolean isExempt(UUID playerUuid, CheckViolation violation) {
        String canonicalName = violation.checkName().replace(" (correlated)", "");
        return this.violationExemption.test(playerUuid, canonicalName);
    }

    /**
     * Map.of rejects null values, so every string argument must be non-null or a
     * NullPointerException is thrown before any request is built.
     */
    public CompletableFuture<Void> sendHeartbeat(String softwareName,
                                                 String mcVersion,
                                                 String pluginVersion,
                                                 double tps,
                                                 int playersOnline) {
        Map<String, Object> body = Map.of(
                "softwareName", softwareName,
                "mcVersion", mcVersion,
                "pluginVersion", pluginVersion,
                "tps", tps,
                "playersOnline", playersOnline
        );
        return post("/api/v1/events/heartbeat", body);
    }

    /**
     * Returns at once without a request while rate limited. onSuccess runs on an HTTP thread only
     * after a 2xx response parses; on a 429, another status, a transport error or a parse failure
     * it is not called at all.
     */
    @SuppressWarnings("unchecked")
    public void fetchStaffPolicy(Consumer<StaffAccessRegistry.StaffPolicy> onSuccess) {
        if (isRateLimited()) {
            return;
        }
        String url = buildUrl("/api/v1/events/staff-access");
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
                .header("Accept", "application/json")
                .header("x-api-key", config.apiKey())
                .GET()
                .build();

        http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    int status = response.statusCode();
                    // A 429 only extends the shared backoff; the existing policy stays in place
                    // until a later successful fetch.
                    if (status == 429) {
                        applyRateLimitBackoff(response);
                        return;
                    }
                    if (status < 200 || status >= 300) {
                        plugin.getLogger().warning("[ApiClient] Failed to synchronize GUI staff: HTTP " + status);
                        return;
                    }

                    try {
                        Type type = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        Map<String, Object> data = gson.fromJson(response.body(), type);
                        // A body of literal JSON null parses to a null map; the guards then yield
                        // empty staff, exemptions and ores with the default language, and
                        // onSuccess is still called.
                        Object rawStaff = data == null ? null : data.get("staff");
                        Set<UUID> staff = new LinkedHashSet<>();
                        // Non-list values and non-string elements are skipped silently, while
                        // strings that fail UUID parsing are logged and skipped, so one bad entry
                        // never discards the rest.
                        if (rawStaff instanceof List<?> list) {
                            for (Object value : list) {
                                if (value instanceof String uuidValue) {
                                    try {
                                        staff.add(UUID.fromString(uuidValue));
                                    } catch (IllegalArgumentException ignored) {
                                        plugin.getLogger().warning("[ApiClient] Ignored invalid staff UUID from cloud response.");
                                    }
                                }
                            }
                        }
                        Map<UUID, Set<String>> exemptions = new LinkedHashMap<>();
                        Object rawExemptions = data == null ? null : data.get("exemptions");
                        if (rawExemptions instanceof List<?> list) {
                            for (Object value : list) {
                                // An exemption entry needs a string playerUuid and a list of
                                // checks; anything else is skipped without a log line.
                                if (!(value instanceof Map<?, ?> entry)) {
                                    continue;
                                }
                                Object rawUuid = entry.get("playerUuid");
                                Object rawChecks = entry.get("checks");
                                if (!(rawUuid instanceof String uuidValue) || !(rawChecks instanceof List<?> checks)) {
                                    continue;
                                }
                                try {
                                    UUID playerUuid = UUID.fromString(uuidValue);
                                    Set<String> checkNames = new LinkedHashSet<>();
                                    for (Object checkValue : checks) {
                                        // Names are trimmed and lowercased and blanks are ignored;
                                        // for example [" Speed ", ""] becomes {"speed"}. A player
                                        // left with no names is left out of the map, not mapped to
                                        // an empty set.
                                        if (checkValue instanceof String checkName && !checkName.isBlank()) {
                                            checkNames.add(checkName.trim().toLowerCase());
                                        }
                                    }
                                    if (!checkNames.isEmpty()) {
                                        exemptions.put(playerUuid, Set.copyOf(checkNames));
                                    }
                                } catch (IllegalArgumentException ignored) {
                                    plugin.getLogger().warning("[ApiClient] Ignored invalid exemption UUID from cloud response.");
                                }
                            }
                        }
                        // Falls back to "it" when guiLanguage is missing or not a string.
                        String guiLanguage = "it";
                        Object rawGuiLanguage = data == null ? null : data.get("guiLanguage");
                        if (rawGuiLanguage instanceof String languageValue) {
                            guiLanguage = languageValue;
                        }
                        Set<String> rareOres = new LinkedHashSet<>();
                        Object rawRareOres = data == null ? null : data.get("rareOres");
                        if (rawRareOres instanceof List<?> rawOreList) {
                            for (Object ore : rawOreList) {
                                // The pattern is checked on the raw value, so any entry holding
                                // characters other than letters, digits and underscore, spaces
                                // included, is dropped; accepted names are uppercased with
                                // Locale.ROOT, e.g. "diamond_ore" becomes "DIAMOND_ORE".
                                if (ore instanceof String oreValue && oreValue.matches("[A-Za-z0-9_]+")) {
                                    rareOres.add(oreValue.trim().toUpperCase(Locale.ROOT));
                                }
                            }
                        }
                        // Only clears the 429 counter when no backoff deadline is still running.
                        resetRateLimitBackoff();
                        // onSuccess runs inside the try, so an exception thrown by the consumer is
                        // logged as a parse failure, not propagated.
                        onSuccess.accept(new StaffAccessRegistry.StaffPolicy(Set.copyOf(staff), Map.copyOf(exemptions), guiLanguage, Set.copyOf(rareOres)));
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "[ApiClient] Failed to parse staff policy response", e);
                    }
                })
                .exceptionally(error -> {
                    plugin.getLogger().warning("[ApiClient] Failed to synchronize staff policy: " + safeExceptionMessage(error));
                    return null;
                });
    }

    /**
     * Uses a HashMap, not Map.of, so optional metrics can be left out; each null optional is
     * simply not put, and the backend receives only the fields that were measured.
     */
    public CompletableFuture<Void> sendPlayerJoin(UUID playerUuid,
                                                  String playerName,
                                                  Integer ping,
                                                  Integer fps,
                                                  Integer cps,
                                                  Double reach,
                                                  String brand,
                                                  String version) {
        Map<String, Object> body = new HashMap<>();
        body.put("playerUuid", playerUuid.toString());
        body.put("playerName", playerName);
        if (ping != null) body.put("ping", ping);
        if (fps != null) body.put("fps", fps);
        if (cps != null) body.put("cps", cps);
        if (reach != null) body.put("reach", reach);
        if (brand != null) body.put("brand", brand);
        if (version != null) body.put("version", version);

        return post("/api/v1/events/player/join", body);
    }

    /**
     * When rate limited or while a previous snapshot is still in flight, the method sends nothing
     * and returns an already completed future.
     */
    public CompletableFuture<Void> sendLivePlayersSnapshot(List<LivePlayerTelemetry> players) {
        if (isRateLimited() || !liveSnapshotInFlight.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        List<Map<String, Object>> snapshots = new ArrayList<>(players.size());
        for (LivePlayerTelemetry player : players) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("playerUuid", player.playerUuid().toString());
            entry.put("playerName", player.playerName());
            entry.put("ping", player.ping());
            entry.put("combatClicksPerSecond", player.combatClicksPerSecond());
            entry.put("movementSpeedBps", player.movementSpeedBps());
            entry.put("serverTps", player.serverTps());
            // Nullable telemetry fields are omitted rather than sent as null, and the client brand
            // is also omitted when blank.
            if (player.lastReachDistance() != null) {
                entry.put("lastReachDistance", player.lastReachDistance());
            }
            if (player.packetRatePerSecond() != null) {
                entry.put("packetRatePerSecond", player.packetRatePerSecond());
            }
            if (player.movementPacketRatePerSecond() != null) {
                entry.put("movementPacketRatePerSecond", player.movementPacketRatePerSecond());
            }
            if (player.movementHorizontalExcess() != null) {
                entry.put("movementHorizontalExcess", player.movementHorizontalExcess());
            }
            if (player.movementVerticalExcess() != null) {
                entry.put("movementVerticalExcess", player.movementVerticalExcess());
            }
            if (player.clientBrand() != null && !player.clientBrand().isBlank()) {
                entry.put("clientBrand", player.clientBrand());
            }
            snapshots.add(entry);
        }
        // whenComplete clears the in-flight flag whatever the response was, so the next snapshot
        // call can send again.
        return post("/api/v1/events/players/snapshot", Map.of("players", snapshots))
                .whenComplete((ignored, error) -> liveSnapshotInFlight.set(false));
    }

    public CompletableFuture<Void> sendPlayerLeave(UUID playerUuid) {
        Map<String, Object> body = Map.of("playerUuid", playerUuid.toString());
        return post("/api/v1/events/player/leave", body);
    }

    /**
     * Direct path: the first report in a window is posted at once, and a flush five seconds later
     * posts one aggregated report if repeats arrived. Exempt and suppressed reports return an
     * already completed future.
     */
    public CompletableFuture<Void> sendViolation(UUID playerUuid, String playerName, CheckViolation violation) {
        if (isExempt(playerUuid, violation)) {
            return CompletableFuture.completedFuture(null);
        }
        String key = cooldownKey(playerUuid, violation.checkName());
        if (!acquireSendSlot(key, playerName, violation)) {
            return CompletableFuture.completedFuture(null);
        }

        Map<String, Object> body = buildViolationPayload(playerUuid, playerName, violation);
        scheduleCooldownFlush(playerUuid, playerName, violation, key, flushBody -> post("/api/v1/events/violation", flushBody));
        return post("/api/v1/events/violation", body);
    }

    /**
     * compute runs atomically per key, so of two concurrent reports for the same key only one can
     * open a window. The one-element array carries the decision out of the lambda, which cannot
     * assign a local. Example: sent at t=0, repeats at t=1 s and t=3 s raise the count to 3 and
     * return false.
     */
    private boolean acquireSendSlot(String key, String playerName, CheckViolation violation) {
        long now = System.currentTimeMillis();
        boolean[] shouldSend = {false};
        cooldownMap.compute(key, (k, existing) -> {
            if (existing != null) {
                long elapsed = now - existing.lastSentTime();
                if (elapsed < VIOLATION_COOLDOWN_SECONDS * 1000) {
                    existing.occurrences().incrementAndGet();
                    plugin.getLogger().fine("[ApiClient] Suppressed duplicate violation for "
                            + playerName + "/" + violation.checkName() + " (cooldown)");
                    return existing;
                }
            }
            // Reached when no entry exists or the old one is at least 5 seconds old; the new entry
            // starts the count at 1 for the report being sent.
            shouldSend[0] = true;
            return new CooldownEntry(now, new AtomicInteger(1));
        });
        return shouldSend[0];
    }

    private Map<String, Object> buildViolationPayload(UUID playerUuid, String playerName, CheckViolation violation) {
        // Copies the metrics so adding keys here never changes the map held by the violation.
        Map<String, Object> metrics = new HashMap<>(violation.metrics());
        // Only the X-ray check carries notification settings, read from config each time a payload
        // is built.
        if ("XRayCheck".equals(violation.checkName())) {
            metrics.put("discord_xray", discordXrayNotificationConfig());
        }

        // Map.of throws on null, so a null playerName or a null metric-free field aborts payload
        // building. The category is sent lowercased and the severity as its enum name.
        return Map.of(
                "playerUuid", playerUuid.toString(),
                "playerName", playerName,
                "checkName", violation.checkName(),
                "category", violation.category().name().toLowerCase(),
                "severity", violation.severity().name(),
                "points", violation.points(),
                "metrics", metrics
        );
    }

    private Map<String, Object> discordXrayNotificationConfig() {
        // Clamps the configured cooldown to 15..600 seconds; for example 5 becomes 15, 900 becomes
        // 600, and a missing key gives 60.
        int cooldownSeconds = Math.max(15, Math.min(600,
                config.getInt("notifications.discord.xray.rate-limit.cooldown-seconds", 60)));
        return Map.of(
                "enabled", config.getBoolean("notifications.discord.xray.enabled", true),
                "title", config.getString("notifications.discord.xray.embed.title", "ShieldPlay · Flag X-Ray"),
                "description", config.getString("notifications.discord.xray.embed.description",
                        "{player} ha minato {hidden_ores} minerali rari non esposti. Ultimo: {ore}. Richiede revisione staff."),
                "color", config.getString("notifications.discord.xray.embed.color", "#F59E0B"),
                "cooldownSeconds", cooldownSeconds
        );
    }

    /**
     * Joins uuid and check name with a colon, e.g. "<uuid>:XRayCheck", so each check of each
     * player gets its own window.
     */
    private String cooldownKey(UUID uuid, String checkName) {
        return uuid + ":" + checkName;
    }

    /**
     * The sender decides the route of the aggregated report: the direct path posts it, while the
     * queued path puts it back in the queue.
     */
    private void scheduleCooldownFlush(UUID uuid, String playerName, CheckViolation violation,
            String key, Function<Map<String, Object>, CompletableFuture<Void>> sender) {
        // The flush fires 5 seconds after the window opened, matching the length of the
        // suppression window in acquireSendSlot.
        cooldownScheduler.schedule(() -> {
            // The entry is removed whatever the count, which ends the window so the next report
            // for this key is sent fresh.
            CooldownEntry entry = cooldownMap.remove(key);
            if (entry == null) return;
            int occurrences = entry.occurrences().get();
            // A count of 1 means only the first report was seen, and it was already sent, so
            // nothing more is reported.
            if (occurrences <= 1) return;

            Map<String, Object> metrics = new HashMap<>(violation.metrics());
            // The count includes the report already sent; for example one sent plus three
            // suppressed gives occurrences_in_window = 4.
            metrics.put("occurrences_in_window", occurrences);
            metrics.put("window_seconds", VIOLATION_COOLDOWN_SECONDS);
            if ("XRayCheck".equals(violation.checkName())) {
                metrics.put("discord_xray", discordXrayNotificationConfig());
            }

            Map<String, Object> body = Map.of(
                    "playerUuid", uuid.toString(),
                    "playerName", playerName,
                    "checkName", violation.checkName(),
                    "category", violation.category().name().toLowerCase(),
                    "severity", violation.severity().name(),
                    "points", violation.points(),
                    "metrics", metrics
            );
            plugin.getLogger().info("[ApiClient] Flushing suppressed violation for "
                    + playerName + "/" + violation.checkName() + " occurrences=" + occurrences);
            sender.apply(body);
        }, VIOLATION_COOLDOWN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Drops entries whose window opened more than 10 seconds ago; for example at now = 100000 ms
     * the cutoff is 90000 ms, so an entry stamped 89999 ms is removed.
     */
    private void cleanupCooldownMap() {
        long cutoff = System.currentTimeMillis() - (VIOLATION_COOLDOWN_SECONDS * 2 * 1000);
        cooldownMap.entrySet().removeIf(entry -> entry.getValue().lastSentTime() < cutoff);
    }

    /**
     * Queued path: the same exemption and cooldown apply, but the report is not posted here;
     * flushBatch sends it later.
     */
    public void sendViolationWithOfflineBuffer(UUID playerUuid, String playerName, CheckViolation violation) {
        if (isExempt(playerUuid, violation)) {
            return;
        }
        String key = cooldownKey(playerUuid, violation.checkName());
        if (!acquireSendSlot(key, playerName, violation)) {
            return;
        }
        plugin.getLogger().info("[ApiClient] Queuing violation check=" + violation.checkName()
                + " player=" + playerName + " points=" + violation.points()
                + " severity=" + violation.severity()
                + " queueSizeBefore=" + violationQueue.size());

        // Here the aggregated report is routed back into the queue through enqueuePayload instead
        // of being posted directly.
        scheduleCooldownFlush(playerUuid, playerName, violation, key,
                flushBody -> { enqueuePayload(flushBody); return CompletableFuture.completedFuture(null); });

        // At 5000 or more waiting items the new violation goes straight to the offline buffer,
        // leaving the queue order unchanged.
        if (violationQueue.size() >= MAX_QUEUE_SIZE) {
            plugin.getLogger().warning("[ApiClient] Violation queue full. Moving violation to offline buffer.");
            enqueueOffline(playerUuid, playerName, violation);
            return;
        }
        violationQueue.offer(new QueuedViolation(playerUuid, playerName, violation));
    }

    /**
     * Failures are logged here and never reach the caller; with no buffer set the violation is
     * lost.
     */
    private void enqueueOffline(UUID playerUuid, String playerName, CheckViolation violation) {
        if (offlineBuffer == null) {
            plugin.getLogger().severe("[ApiClient] OfflineBuffer is not initialized. Violation cannot be persisted.");
            return;
        }

        try {
            offlineBuffer.enqueueViolation(playerUuid.toString(), playerName, violation);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[ApiClient] Failed to enqueue offline violation", e);
        }
    }

    /**
     * While rate limited the queue is left untouched, so items wait for a later tick instead of
     * spilling.
     */
    private void flushBatch() {
        if (isRateLimited()) {
            return;
        }

        // drainTo removes at most 25 items in queue order; payloads are built now, so the X-ray
        // settings reflect the config at flush time.
        List<QueuedViolation> batch = new ArrayList<>();
        violationQueue.drainTo(batch, BATCH_SIZE);
        if (batch.isEmpty()) {
            return;
        }

        plugin.getLogger().info("[ApiClient] Flushing batch of " + batch.size() + " violation(s).");
        List<Map<String, Object>> payloads = new ArrayList<>();
        for (QueuedViolation qv : batch) {
            payloads.add(buildViolationPayload(qv.playerUuid(), qv.playerName(), qv.violation()));
        }
        sendBatchSequentially(payloads, 0);
    }

    /**
     * Walks the batch one request at a time: a 2xx response schedules the next index 100 ms later
     * on the batch thread. A 429, any other status or a transport failure sends the current
     * payload and all later ones to the offline buffer, not back to the memory queue.
     */
    private void sendBatchSequentially(List<Map<String, Object>> payloads, int index) {
        if (index >= payloads.size()) {
            return;
        }
        // Checked before every send, since another request may have hit a 429 while this batch was
        // running.
        if (isRateLimited()) {
            requeuePayloads(payloads, index);
            return;
        }

        Map<String, Object> payload = payloads.get(index);
        sendSingleViolationRequest(payload).thenAccept(response -> {
            int status = response.statusCode();
            if (status == 429) {
                // The returned delay includes jitter, so the logged seconds can be one more than
                // the Retry-After value.
                long retryAfterMs = applyRateLimitBackoff(response);
                plugin.getLogger().warning("[ApiClient] Rate limited. Retry after " + (retryAfterMs / 1000) + "s. Buffering remaining violations.");
                requeuePayloads(payloads, index);
                return;
            }
            if (status >= 200 && status < 300) {
                resetRateLimitBackoff();
                plugin.getLogger().info("[ApiClient] Violation delivered: player="
                        + payload.get("playerName") + " check=" + payload.get("checkName")
                        + " status=" + status);
                if (index + 1 < payloads.size()) {
                    batchScheduler.schedule(() -> sendBatchSequentially(payloads, index + 1), 100, TimeUnit.MILLISECONDS);
                }
                return;
            }
            plugin.getLogger().warning("[ApiClient] Violation request failed: HTTP " + status
                    + " body=" + response.body());
            requeuePayloads(payloads, index);
        }).exceptionally(ex -> {
            plugin.getLogger().warning("[ApiClient] Violation request failed: "
                    + safeExceptionMessage(ex));
            requeuePayloads(payloads, index);
            return null;
        });
    }

    /**
     * Unlike post, this returns the raw response so sendBatchSequentially can classify the status
     * itself.
     */
    private CompletableFuture<HttpResponse<String>> sendSingleViolationRequest(Map<String, Object> payload) {
        String url = buildUrl("/api/v1/events/violation");
        String json = gson.toJson(payload);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        plugin.getLogger().info("[ApiClient] POST /api/v1/events/violation player="
                + payload.get("playerName") + " check=" + payload.get("checkName")
                + " points=" + payload.get("points"));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .header("x-api-key", config.apiKey())
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                .build();

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends every payload from fromIndex to the end, the failed one included, to the offline
     * buffer; for example fromIndex 3 in a batch of 25 moves 22 payloads.
     */
    private void requeuePayloads(List<Map<String, Object>> payloads, int fromIndex) {
        for (int i = fromIndex; i < payloads.size(); i++) {
            bufferPayload(payloads.get(i));
        }
    }

    /**
     * Rebuilds a CheckViolation from a payload map by uppercasing the lowercased category and
     * severity back to enum names. The timestamp becomes the current time, and points default to 0
     * when not a Number. A missing or unknown field throws, so the report is logged and dropped.
     */
    private void enqueuePayload(Map<String, Object> payload) {
        try {
            String uuid = (String) payload.get("playerUuid");
            String name = (String) payload.get("playerName");
            String checkName = (String) payload.get("checkName");
            String category = (String) payload.get("category");
            String severity = (String) payload.get("severity");
            int points = payload.get("points") instanceof Number n ? n.intValue() : 0;
            @SuppressWarnings("unchecked")
            Map<String, Object> metrics = (Map<String, Object>) payload.get("metrics");

            CheckCategory cat = CheckCategory.valueOf(category.toUpperCase());
            CheckViolation.Severity sev = CheckViolation.Severity.valueOf(severity.toUpperCase());
            CheckViolation violation = new CheckViolation(
                    checkName, cat, sev, points, metrics, System.currentTimeMillis());
            // Applies the same 5000-item cap as the queued path, spilling to the offline buffer
            // when full.
            if (violationQueue.size() >= MAX_QUEUE_SIZE) {
                enqueueOffline(UUID.fromString(uuid), name, violation);
                return;
            }
            violationQueue.offer(new QueuedViolation(UUID.fromString(uuid), name, violation));
        } catch (Exception e) {
            plugin.getLogger().warning("[ApiClient] Failed to enqueue cooldown-flush violation: " + e.getMessage());
        }
    }

    /**
     * Same rebuild as enqueuePayload, but the result always goes to the offline buffer, never to
     * the memory queue.
     */
    private void bufferPayload(Map<String, Object> payload) {
        try {
            String uuid = (String) payload.get("playerUuid");
            String name = (String) payload.get("playerName");
            String checkName = (String) payload.get("checkName");
            String category = (String) payload.get("category");
            String severity = (String) payload.get("severity");
            int points = payload.get("points") instanceof Number n ? n.intValue() : 0;
            @SuppressWarnings("unchecked")
            Map<String, Object> metrics = (Map<String, Object>) payload.get("metrics");

            CheckCategory cat = CheckCategory.valueOf(category.toUpperCase());
            CheckViolation.Severity sev = CheckViolation.Severity.valueOf(severity.toUpperCase());
            CheckViolation violation = new CheckViolation(
                    checkName, cat, sev, points, metrics, System.currentTimeMillis());

            enqueueOffline(UUID.fromString(uuid), name, violation);
        } catch (Exception e) {
            plugin.getLogger().warning("[ApiClient] Failed to buffer violation: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public void fetchAndExecutePunishments() {
        if (isRateLimited()) {
            // Rounds the remaining wait up to whole seconds with a floor of 1; for example 1500 ms
            // left gives (1500 + 999) / 1000 = 2.
            long remainingSeconds = Math.max(1, (rateLimitedUntil - System.currentTimeMillis() + 999) / 1000);
            plugin.getLogger().fine("[ApiClient] Skipping punishment poll: rate limited for " + remainingSeconds + "s");
            return;
        }
        if (!punishmentPollInFlight.compareAndSet(false, true)) {
            plugin.getLogger().fine("[ApiClient] Skipping punishment poll: previous request still in flight.");
            return;
        }

        String url = buildUrl("/api/v1/punishments/pending");
        plugin.getLogger().info("[ApiClient] GET " + url + " apiKey=" + maskApiKey(config.apiKey()));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
                .header("Accept", "application/json")
                .header("x-api-key", config.apiKey())
                .GET()
                .build();

        http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    int status = response.statusCode();

                    // Auth failures are logged and leave the backoff state unchanged.
                    if (status == 401 || status == 403) {
                        plugin.getLogger().warning("[ApiClient] Punishment request unauthorized: HTTP " + status);
                        return;
                    }
                    if (status == 429) {
                        long retry = applyRateLimitBackoff(response);
                        plugin.getLogger().warning("[ApiClient] Punishment endpoint rate limited; pausing polls for " + Math.max(1, retry / 1000) + "s.");
                        return;
                    }
                    if (status < 200 || status >= 300) {
                        plugin.getLogger().warning("[ApiClient] Failed to fetch punishments: HTTP " + status);
                        return;
                    }

                    // The backoff counter is reset before parsing, so a 2xx response with an
                    // unparseable body still counts as a success.
                    resetRateLimitBackoff();
                    try {
                        // Expects a top-level JSON array; any other shape fails parsing and is
                        // logged by the outer catch.
                        Type listType = new TypeToken<List<Map<String, Object>>>() {}.getType();
                        List<Map<String, Object>> punishments = gson.fromJson(response.body(), listType);

                        if (punishments == null || punishments.isEmpty()) {
                            return;
                        }

                        plugin.getLogger().info("[ApiClient] Found " + punishments.size() + " pending punishments.");

                        for (Map<String, Object> punishment : punishments) {
                            // asString uses String.valueOf, and Gson reads untyped JSON numbers as
                            // Double, so a numeric id of 12 would become "12.0".
                            String punishmentId = asString(punishment.get("id"));
                            String playerId = asString(punishment.get("playerId"));
                            String type = asString(punishment.get("type"));
                            String reason = asString(punishment.get("reason"));

                            // reason may be missing and gets a default below; a missing id,
                            // playerId or type skips that entry only.
                            if (punishmentId == null || playerId == null || type == null) {
                                plugin.getLogger().warning("[ApiClient] Invalid punishment payload.");
                                continue;
                            }

                            try {
                                UUID uuid = UUID.fromString(playerId);
                                executePunishment(punishmentId, uuid, type, reason != null ? reason : "AntiCheat punishment");
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warning("[ApiClient] Invalid punishment UUID: " + playerId);
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "[ApiClient] Failed to parse punishments", e);
                    }
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[ApiClient] Failed to fetch punishments: "
                            + safeExceptionMessage(ex));
                    return null;
                })
                .whenComplete((ignored, error) -> punishmentPollInFlight.set(false));
    }

    /**
     * Bukkit player and ban-list calls are moved onto the main server thread with runTask. A
     * punishment is acknowledged only after it has been applied.
     */
    private void executePunishment(String punishmentId, UUID playerUuid, String type, String reason) {
        bukkitServer.getScheduler().runTask(plugin, () -> {
            Player player = bukkitServer.getPlayer(playerUuid);

            // For offline players only BAN and UNBAN can be applied; KICK, WARN and unknown types
            // are not acknowledged here.
            if (player == null) {
                if ("BAN".equalsIgnoreCase(type)) {
                    bukkitServer.getOfflinePlayer(playerUuid).banPlayer(reason);
                    plugin.getLogger().info("[ApiClient] Applied offline BAN for " + playerUuid + " for: " + reason);
                    acknowledgePunishment(punishmentId);
                } else if ("UNBAN".equalsIgnoreCase(type)) {
                    pardonPlayer(playerUuid);
                    plugin.getLogger().info("[ApiClient] Applied offline UNBAN for " + playerUuid);
                    acknowledgePunishment(punishmentId);
                } else {
                    plugin.getLogger().warning("[ApiClient] Player not online for " + type
                            + " punishment: " + playerUuid + ". It remains pending.");
                }
                return;
            }

            plugin.getLogger().info("[ApiClient] Executing " + type + " on player " + player.getName() + " for: " + reason);

            boolean executed = false;
            // The type is matched in uppercase, so "kick" and "KICK" behave the same; an unknown
            // type is logged and not acknowledged.
            switch (type.toUpperCase()) {
                case "BAN":
                    player.banPlayer(reason);
                    executed = true;
                    break;
                case "UNBAN":
                    pardonPlayer(playerUuid);
                    executed = true;
                    break;
                case "KICK":
                    player.kickPlayer(reason);
                    executed = true;
                    break;
                case "WARN":
                    // The § code prefixes a Minecraft colour code, so the warning shows in red.
                    player.sendMessage("§c[AntiCheat] WARNING: " + reason);
                    executed = true;
                    break;
                default:
                    plugin.getLogger().warning("[ApiClient] Unknown punishment type: " + type);
                    break;
            }

            if (executed) {
                acknowledgePunishment(punishmentId);
            }
        });
    }

    /**
     * Pardons through the profile ban list, so it works whether or not the player is online.
     */
    private void pardonPlayer(UUID playerUuid) {
        var offlinePlayer = bukkitServer.getOfflinePlayer(playerUuid);
        bukkitServer.getBanList(BanListType.PROFILE).pardon(offlinePlayer.getPlayerProfile());
    }

    /**
     * Fire-and-forget: the id is put into the path unchanged, the returned future is ignored, and
     * a failed acknowledgement is only logged by post.
     */
    private void acknowledgePunishment(String punishmentId) {
        post("/api/v1/punishments/" + punishmentId + "/acknowledge", Map.of());
    }

    /**
     * Shared POST path: the returned future always completes normally, because exceptionally
     * swallows transport errors. A 2xx response resets the backoff, 401/403 and other 3xx/4xx
     * responses are only logged, and a 429 extends the backoff. For violation paths only, 429, 5xx
     * and transport failures also send the body to the offline buffer.
     */
    private CompletableFuture<Void> post(String path, Map<String, Object> body) {
        String url = buildUrl(path);
        String payload = gson.toJson(body);
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        // Snapshots are frequent, so their request and response lines are logged at FINE instead
        // of INFO.
        boolean isLiveTelemetry = "/api/v1/events/players/snapshot".equals(path);
        if (isLiveTelemetry) {
            plugin.getLogger().fine("[ApiClient] Publishing live player snapshot bytes=" + payloadBytes.length);
        } else {
            plugin.getLogger().info("[ApiClient] POST " + path + " bytes=" + payloadBytes.length +
                    " apiKey=" + maskApiKey(config.apiKey()));
        }
        // Full payloads and bodies are logged only when FINE is enabled, so the key-masked summary
        // line is all INFO shows.
        if (plugin.getLogger().isLoggable(Level.FINE)) {
            plugin.getLogger().fine("[ApiClient] payload=" + payload);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .header("x-api-key", config.apiKey())
                .POST(HttpRequest.BodyPublishers.ofByteArray(payloadBytes))
                .build();

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    int status = response.statusCode();
                    // A 429 skips the status line here because the rate-limit branch below logs
                    // its own warning.
                    if (status != 429) {
                        if (isLiveTelemetry) {
                            plugin.getLogger().fine("[ApiClient] Live player snapshot response status=" + status);
                        } else {
                            plugin.getLogger().info("[ApiClient] Response " + path + " status=" + status);
                        }
                    }
                    if (plugin.getLogger().isLoggable(Level.FINE)) {
                        plugin.getLogger().fine("[ApiClient] body=" + response.body());
                    }

                    if (status == 401 || status == 403) {
                        plugin.getLogger().warning("[ApiClient] Authentication/permission failure on "
                                + path + " HTTP " + status);
                        return;
                    }

                    if (status == 429) {
                        long retryAfterMs = applyRateLimitBackoff(response);
                        plugin.getLogger().warning("[ApiClient] Rate limited on " + path
                                + " retryAfter=" + (retryAfterMs / 1000) + "s");
                        handleRateLimit(path, body);
                        return;
                    }

                    if (status >= 200 && status < 300) {
                        resetRateLimitBackoff();
                        return;
                    }

                    // Non-violation bodies such as heartbeats are dropped on a 5xx, not retried.
                    if (status >= 500) {
                        plugin.getLogger().warning("[ApiClient] Backend server error on "
                                + path + " HTTP " + status);
                        if (path.contains("violation")) {
                            bufferPayload(body);
                        }
                        return;
                    }

                    if (status >= 300) {
                        plugin.getLogger().warning("[ApiClient] Cloud request failed: HTTP "
                                + status + " " + response.body());
                    }
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[ApiClient] Request to " + path + " failed: "
                            + safeExceptionMessage(ex));
                    if (path.contains("violation")) {
                        bufferPayload(body);
                    }
                    return null;
                });
    }

    /**
     * Only violation bodies are kept on a 429; for example a rate-limited heartbeat is lost.
     */
    private void handleRateLimit(String path, Map<String, Object> body) {
        if (path.contains("violation") && body != null) {
            bufferPayload(body);
        }
    }

    private String buildUrl(String path) {
        // Strips trailing slashes from the base so joining it with a path that starts with "/"
        // never yields a double slash.
        String base = config.apiBaseUrl().replaceAll("/+$", "");
        return base + path;
    }

    /**
     * Keys of 8 characters or fewer are replaced entirely with "***"; longer keys keep their first
     * 6 and last 4 characters around "***".
     */
    private String maskApiKey(String key) {
        if (key == null || key.length() <= 8) {
            return "***";
        }
        return key.substring(0, 6) + "***" + key.substring(key.length() - 4);
    }

    private String asString(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * CompletableFuture failures usually arrive wrapped in a CompletionException, so the cause's
     * message is preferred, then the throwable's own, then its class name.
     */
    private String safeExceptionMessage(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }
        Throwable cause = throwable.getCause();
        if (cause != null && cause.getMessage() != null) {
            return cause.getMessage();
        }
        if (throwable.getMessage() != null) {
            return throwable.getMessage();
        }
        return throwable.getClass().getSimpleName();
    }

    /**
     * Synchronized so concurrent 429s update the counter and deadline one at a time. Delay doubles
     * per consecutive 429 from 1 s: 1st 1000, 2nd 2000, 3rd 4000 ms, up to the 300000 cap at the
     * 10th. The larger of this and Retry-After is used. Jitter is a tenth of that, kept within
     * 100..1000 ms: with Retry-After 10 s on the first 429, 10000 plus up to 1000 ms.
     */
    private synchronized long applyRateLimitBackoff(HttpResponse<String> response) {
        long retryAfterMs = parseRetryAfter(response);
        int failures = consecutiveRateLimits.incrementAndGet();
        long exponentialBackoffMs = MIN_RATE_LIMIT_BACKOFF_MS;
        for (int attempt = 1; attempt < failures; attempt++) {
            exponentialBackoffMs = Math.min(MAX_RATE_LIMIT_BACKOFF_MS, exponentialBackoffMs * 2L);
        }
        long backoffMs = Math.min(MAX_RATE_LIMIT_BACKOFF_MS, Math.max(retryAfterMs, exponentialBackoffMs));
        long jitterMs = Math.min(1_000L, Math.max(100L, backoffMs / 10L));
        backoffMs = Math.min(MAX_RATE_LIMIT_BACKOFF_MS,
                backoffMs + ThreadLocalRandom.current().nextLong(jitterMs + 1));
        // Taking the max means a shorter backoff never shortens a deadline already set by another
        // request.
        rateLimitedUntil = Math.max(rateLimitedUntil, System.currentTimeMillis() + backoffMs);
        return backoffMs;
    }

    /**
     * A success that lands during an active backoff does not reset escalation; the counter is
     * cleared only once the deadline has passed.
     */
    private void resetRateLimitBackoff() {
        if (!isRateLimited()) {
            consecutiveRateLimits.set(0);
        }
    }

    /**
     * A non-negative integer Retry-After is read as seconds and capped at 300000 ms. A negative,
     * non-numeric or oversized value falls through to scanning the body.
     */
    private long parseRetryAfter(HttpResponse<String> response) {
        String header = response.headers().firstValue("Retry-After").orElse(null);
        if (header != null) {
            try {
                long seconds = Long.parseLong(header.trim());
                if (seconds >= 0) {
                    return Math.min(MAX_RATE_LIMIT_BACKOFF_MS, seconds * 1000L);
                }
            } catch (NumberFormatException ignored) {
                // Fall back to body parsing or default below.
            }
        }
        return parseRetryAfter(response.body());
    }

    /**
     * Matches phrases such as "Retry in 45 seconds" (45000 ms) or "retry in 2 minutes" (120000
     * ms). No match, an empty body or an unparseable number gives 30000 ms; the 300000 cap is
     * applied later by the caller.
     */
    private long parseRetryAfter(String responseBody) {
        if (responseBody == null || responseBody.isEmpty()) {
            return 30_000;
        }
        try {
            Pattern pattern = Pattern.compile("retry in (\\d+)\\s*(second|minute)s?", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(responseBody);
            if (matcher.find()) {
                long value = Long.parseLong(matcher.group(1));
                String unit = matcher.group(2).toLowerCase();
                if (unit.startsWith("minute")) {
                    return value * 60_000L;
                }
                return value * 1_000L;
            }
        } catch (Exception ignored) {
            // Intentionally ignore and use default cooldown.
        }
        return 30_000;
    }

    /**
     * Can be set after construction; until then spilled violations are dropped with a severe log
     * line.
     */
    public void setOfflineBuffer(OfflineBuffer offlineBuffer) {
        this.offlineBuffer = offlineBuffer;
    }

    public void shutdown() {
        plugin.getLogger().info("[ApiClient] Shutting down API client...");

        // The schedulers are stopped before the queue is drained so no periodic flush takes items
        // while they are persisted. Under the default scheduled-executor policy, one-shot tasks
        // already delayed, such as cooldown flushes, may still run.
        batchScheduler.shutdown();
        cooldownScheduler.shutdown();

        List<QueuedViolation> remaining = new ArrayList<>();
        // Drains everything left, with no batch limit; with no offline buffer set, the drained
        // items are only counted in the log.
        violationQueue.drainTo(remaining);
        if (!remaining.isEmpty()) {
            plugin.getLogger().info("[ApiClient] Persisting " + remaining.size() + " queued violations.");
            if (offlineBuffer != null) {
                for (QueuedViolation qv : remaining) {
                    try {
                        offlineBuffer.enqueueViolation(
                                qv.playerUuid().toString(),
                                qv.playerName(),
                                qv.violation()
                        );
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING,
                                "[ApiClient] Failed to persist queued violation", e);
                    }
                }
            }
        }

        // Gives in-flight HTTP work 3 seconds, then forces termination; an interrupt during the
        // wait is restored before forcing.
        httpExecutor.shutdown();
        try {
            if (!httpExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                httpExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            httpExecutor.shutdownNow();
        }

        plugin.getLogger().info("[ApiClient] API client shutdown complete.");
    }

    /**
     * Holds the violation itself; its JSON payload is built only when the batch is flushed.
     */
    private record QueuedViolation(UUID playerUuid, String playerName, CheckViolation violation) {}
    /**
     * lastSentTime is when the window opened; occurrences counts that sent report plus suppressed
     * repeats, and is atomic because compute increments it while the flush task reads it.
     */
    private record CooldownEntry(long lastSentTime, AtomicInteger occurrences) {}
}
