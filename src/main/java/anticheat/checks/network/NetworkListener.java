/*
 * Counts the client's movement, swing and block packets per player as they arrive, and turns those
 * counts into per-second rates on each call to updatePlayerData. Packet callbacks feed one
 * PacketTracker per player in the shared trackers map. updatePlayerData snapshots and resets each
 * tracker, writes ping, TPS and the rates onto PlayerData, then runs the four packet checks in a
 * fixed order. Each violation passes an exemption test and the correlation engine, then goes out
 * through the API client either as is or as an escalated copy. Listening starts in the constructor
 * and stops in shutdown.
 */
package anticheat.checks.network;

import anticheat.api.ApiClient;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.core.AntiCheatPlugin;
import anticheat.core.CorrelationEngine;
import anticheat.player.PlayerData;
import anticheat.player.PlayerDataManager;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Network packet tracker. Measures per-player client packet rates and out-of-order block actions,
 * runs the network checks and reports their violations through the API client.
 */
public class NetworkListener {
    private final PlayerDataManager dataManager;
    private final PluginConfig config;
    private final AntiCheatPlugin plugin;
    private final ApiClient apiClient;
    private final CorrelationEngine correlationEngine;
    /**
     * Keyed by player UUID. A tracker is created on the player's first tracked packet and removed
     * once the player is gone, so a player who has sent none of these packets is not checked at
     * all. The map is concurrent because packet callbacks and updatePlayerData can reach it from
     * different threads.
     */
    private final Map<UUID, PacketTracker> trackers = new ConcurrentHashMap<>();

    private final TimerCheck timerCheck;
    private final PacketFrequencyCheck packetFrequencyCheck;
    private final PacketSequenceCheck packetSequenceCheck;
    private final PingSpoofCheck pingSpoofCheck;

    public NetworkListener(PlayerDataManager dataManager, PluginConfig config, AntiCheatPlugin plugin,
                           ApiClient apiClient, CorrelationEngine correlationEngine) {
        this.dataManager = dataManager;
        this.config = config;
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.correlationEngine = correlationEngine;

        this.timerCheck = new TimerCheck(config);
        this.packetFrequencyCheck = new PacketFrequencyCheck(config);
        this.packetSequenceCheck = new PacketSequenceCheck(config);
        this.pingSpoofCheck = new PingSpoofCheck(config);

        registerPacketListener();
    }

    private void registerPacketListener() {
        // Only these six client play packets reach onPacketReceiving. Each one counts toward the
        // total rate, and only the three position and look types count toward the movement rate.
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(
            plugin,
            PacketType.Play.Client.POSITION,
            PacketType.Play.Client.POSITION_LOOK,
            PacketType.Play.Client.LOOK,
            PacketType.Play.Client.ARM_ANIMATION,
            PacketType.Play.Client.BLOCK_PLACE,
            PacketType.Play.Client.BLOCK_DIG
        ) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                UUID playerUuid = event.getPlayer().getUniqueId();
                // The UUID key is passed to the PacketTracker constructor, so one tracker is made
                // per player and then reused.
                PacketTracker tracker = trackers.computeIfAbsent(playerUuid, PacketTracker::new);
                tracker.recordPacket(isMovementPacket(event.getPacketType()));
                if (event.getPacketType() == PacketType.Play.Client.BLOCK_DIG
                        || event.getPacketType() == PacketType.Play.Client.BLOCK_PLACE) {
                    // The packet's first integer field is taken as the block-action sequence
                    // number for out-of-order counting; swings and movement packets skip this
                    // step.
                    tracker.recordBlockActionSequence(event.getPacket().getIntegers().read(0));
                }
            }
        });
    }

    private boolean isMovementPacket(PacketType packetType) {
        return packetType == PacketType.Play.Client.POSITION
            || packetType == PacketType.Play.Client.POSITION_LOOK
            || packetType == PacketType.Play.Client.LOOK;
    }

    /**
     * Ends the current measurement window for every tracked player, so the stored rates are
     * averages over the time since the previous call or since the tracker was made. Trackers whose
     * player has no PlayerData or is not online are dropped instead of checked.
     */
    public void updatePlayerData() {
        for (Map.Entry<UUID, PacketTracker> entry : trackers.entrySet()) {
            PlayerData data = dataManager.get(entry.getKey());
            Player player = Bukkit.getPlayer(entry.getKey());
            if (data == null || player == null || !player.isOnline()) {
                // Removing inside the loop is allowed because ConcurrentHashMap iterators are
                // weakly consistent and do not throw ConcurrentModificationException.
                trackers.remove(entry.getKey());
                continue;
            }

            // Ping and TPS go onto PlayerData first because the timer and frequency checks read
            // them to decide whether to skip a window and reset their counters.
            data.setPing(player.getPing());
            data.setServerTps(currentTps());

            // The snapshot must come before the checks run, because the checks read the rates and
            // counts stored on PlayerData rather than the tracker.
            PacketRates rates = entry.getValue().snapshotAndReset();
            data.setLastMeasuredPacketRate(rates.totalPacketsPerSecond());
            data.setLastMeasuredMovementPacketRate(rates.movementPacketsPerSecond());
            data.setOutOfOrderPackets(rates.outOfOrderPackets());

            // Each check runs and reports on its own, so one player can produce up to four reports
            // per call.
            runAndReport(timerCheck, data);
            runAndReport(packetFrequencyCheck, data);
            runAndReport(packetSequenceCheck, data);
            runAndReport(pingSpoofCheck, data);
        }
    }

    /**
     * Drops the violation if the player is exempt from this check name. With no correlation result
     * it sends the raw violation. Otherwise it sends a copy with a " (correlated)" suffix on the
     * name, the engine's escalated severity and points, and the raw metrics plus correlation and
     * packet-rate fields.
     */
    private void runAndReport(PacketCheck check, PlayerData data) {
        Optional<CheckViolation> violation = check.handle(data);
        if (violation.isEmpty()) return;

        CheckViolation raw = violation.get();
        if (plugin.isPlayerExemptFromCheck(data.getUuid(), raw.checkName())) return;

        Optional<CorrelationEngine.CorrelatedViolation> correlated = correlationEngine.analyze(raw, data.getUuid());
        if (correlated.isEmpty()) {
            apiClient.sendViolationWithOfflineBuffer(data.getUuid(), data.getName(), raw);
            return;
        }

        CorrelationEngine.CorrelatedViolation v = correlated.get();
        // The added keys go into a fresh HashMap copy, leaving the raw violation's metrics map as
        // it was.
        Map<String, Object> metrics = new HashMap<>(raw.metrics());
        metrics.put("original_violation", raw.checkName());
        metrics.put("correlation_score", v.correlationScore());
        metrics.put("correlation_count", v.violationCount());
        metrics.put("network_total_packets_per_second", data.getLastMeasuredPacketRate());
        metrics.put("network_movement_packets_per_second", data.getLastMeasuredMovementPacketRate());

        // The escalated violation keeps the raw category but gets a new timestamp instead of the
        // raw one.
        CheckViolation escalated = new CheckViolation(
            raw.checkName() + " (correlated)",
            raw.category(),
            v.escalatedSeverity(),
            v.correlatedPoints(),
            metrics,
            System.currentTimeMillis()
        );
        apiClient.sendViolationWithOfflineBuffer(data.getUuid(), data.getName(), escalated);
    }

    /**
     * Reads the first entry of Bukkit.getTPS(), capped at 20. If the call throws anything,
     * including when the server lacks that method, it reports a full 20, so the checks' TPS gates
     * do not skip the window.
     */
    private double currentTps() {
        try {
            return Math.min(20.0, Bukkit.getTPS()[0]);
        } catch (Throwable ignored) {
            return 20.0;
        }
    }

    /**
     * Removes every packet listener this plugin registered with ProtocolLib, not only this one,
     * then discards all tracker state.
     */
    public void shutdown() {
        ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
        trackers.clear();
    }

    /**
     * Both rates are per second over one window; the out-of-order figure is a raw count for that
     * window.
     */
    private record PacketRates(double totalPacketsPerSecond, double movementPacketsPerSecond, int outOfOrderPackets) {}

    /**
     * Per-player counters for one measurement window. Every method is synchronized so a packet
     * callback cannot increment a count between the snapshot's read and its reset.
     */
    private static class PacketTracker {
        private final UUID playerUuid;
        private int totalPacketCount;
        private int movementPacketCount;
        private int outOfOrderPacketCount;
        /**
         * Starts at Integer.MIN_VALUE so the first sequence seen is always accepted as the
         * highest.
         */
        private int highestBlockActionSequence = Integer.MIN_VALUE;
        private long windowStartedAt = System.currentTimeMillis();

        private PacketTracker(UUID playerUuid) {
            this.playerUuid = playerUuid;
        }

        public synchronized void recordPacket(boolean movementPacket) {
            totalPacketCount++;
            if (movementPacket) movementPacketCount++;
        }

        /**
         * Block actions carry the client's increasing sequence number, so one below the highest
         * seen arrived out of order.
         */
        public synchronized void recordBlockActionSequence(int sequence) {
            // An equal sequence is not counted. With a highest of 7, sequences 7 and 8 pass and
            // raise it to 8, then a 6 adds one to the count.
            if (sequence < highestBlockActionSequence) {
                outOfOrderPacketCount++;
            } else {
                highestBlockActionSequence = sequence;
            }
        }

        /**
         * Converts the counts to per-second rates, then zeroes them and starts the new window at
         * the same instant, so no time falls between windows. Example: 150 packets, 90 of them
         * movement, over 1500 ms give 100.0 and 60.0 per second.
         */
        public synchronized PacketRates snapshotAndReset() {
            long now = System.currentTimeMillis();
            // At least 1 ms, so a second call in the same millisecond cannot divide by zero.
            long elapsedMillis = Math.max(1, now - windowStartedAt);
            PacketRates rates = new PacketRates(
                totalPacketCount * 1000.0 / elapsedMillis,
                movementPacketCount * 1000.0 / elapsedMillis,
                outOfOrderPacketCount
            );
            totalPacketCount = 0;
            movementPacketCount = 0;
            outOfOrderPacketCount = 0;
            // The highest sequence is not reset, so each packet is compared with every sequence
            // seen since the tracker was made, while the out-of-order count covers only this
            // window.
            windowStartedAt = now;
            return rates;
        }
    }
}
