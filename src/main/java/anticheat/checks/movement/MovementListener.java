/*
 * Turns each survival-mode move into per-player movement state, then runs seven movement checks
 * against that state and reports what they find. onMove works out ground support from the starting
 * position and refreshes ping and TPS. It then updates context flags, air ticks, fall, speed and
 * the simulation sample in that order, stores the new location and time, updates the behavioral
 * profile, and hands each check to runAndReport. The teleport, respawn, velocity and block-place
 * handlers only stamp times or a flag on the same PlayerData, which updateSimulation and the
 * checks read on later moves. runAndReport adds review metrics to a violation, asks the
 * correlation engine whether it is part of a chain, and sends either the plain or an escalated
 * violation through the API client.
 */
package anticheat.checks.movement;

import anticheat.api.ApiClient;
import anticheat.checks.Check;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.core.AntiCheatPlugin;
import anticheat.core.BehavioralProfiler;
import anticheat.core.CorrelationEngine;
import anticheat.player.MovementSimulationSample;
import anticheat.player.PlayerData;
import anticheat.player.PlayerDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MovementListener implements Listener {
    private final AntiCheatPlugin plugin;
    private final PluginConfig config;
    private final PlayerDataManager dataManager;
    private final ApiClient apiClient;
    private final CorrelationEngine correlationEngine;
    private final BehavioralProfiler behavioralProfiler;
    /**
     * The checks are held as their concrete types, but runAndReport uses them only through
     * Check.handle, each reading the PlayerData that onMove has just filled in.
     */
    private final AntiFlyCheck antiFlyCheck;
    private final AntiSpeedCheck antiSpeedCheck;
    private final MovementSimulationCheck movementSimulationCheck;
    private final JesusCheck jesusCheck;
    private final NoFallCheck noFallCheck;
    private final ScaffoldCheck scaffoldCheck;
    private final AdvancedScaffoldCheck advancedScaffoldCheck;

    public MovementListener(AntiCheatPlugin plugin, PluginConfig config, PlayerDataManager dataManager, ApiClient apiClient, CorrelationEngine correlationEngine, BehavioralProfiler behavioralProfiler,
                            AntiFlyCheck antiFlyCheck, AntiSpeedCheck antiSpeedCheck, MovementSimulationCheck movementSimulationCheck,
                            JesusCheck jesusCheck, NoFallCheck noFallCheck, ScaffoldCheck scaffoldCheck,
                            AdvancedScaffoldCheck advancedScaffoldCheck) {
        this.plugin = plugin;
        this.config = config;
        this.dataManager = dataManager;
        this.apiClient = apiClient;
        this.correlationEngine = correlationEngine;
        this.behavioralProfiler = behavioralProfiler;
        this.antiFlyCheck = antiFlyCheck;
        this.antiSpeedCheck = antiSpeedCheck;
        this.movementSimulationCheck = movementSimulationCheck;
        this.jesusCheck = jesusCheck;
        this.noFallCheck = noFallCheck;
        this.scaffoldCheck = scaffoldCheck;
        this.advancedScaffoldCheck = advancedScaffoldCheck;
    }

    /**
     * With ignoreCancelled, moves already cancelled by another listener are never measured, so
     * they leave no trace in lastLocation or lastMoveNanos.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Creative and spectator moves return before any state is touched, so lastMoveNanos keeps
        // its old value and the first survival move afterwards measures its time from that older
        // stamp.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        // A missing destination or a move between worlds is dropped before any update, because a
        // distance between two worlds has no meaning for the speed and simulation maths.
        if (to == null || from.getWorld() == null || to.getWorld() == null || !from.getWorld().equals(to.getWorld())) {
            return;
        }

        PlayerData data = dataManager.getOrCreate(player);
        long now = System.nanoTime();
        // The gap is floored at 1 ns so it is never zero or negative; updateSpeed applies its own
        // 1 ms floor on top of this.
        long deltaNanos = Math.max(1L, now - data.getLastMoveNanos());
        // Ground state is taken from the starting position so that air ticks, fall distance and
        // the simulation all judge the step by where it began. The server judges it alone: a
        // client's own on-ground flag can be spoofed.
        boolean wasGrounded = isSupported(from);

        // Ping and TPS are written first because updateSimulation passes data.getPing() and
        // data.getServerTps() into the envelope, and the checks read them as well.
        data.setPing(player.getPing());
        data.setServerTps(currentTps());
        // The context flags must be set before updateSimulation, whose exemption test reads
        // isInWater, isOnIce, isInsideVehicle and the other flags written here.
        updateMovementContext(player, to, data);
        updateAirTicks(player, data, wasGrounded);
        updateFallContext(player, data, from, to, wasGrounded);
        updateSpeed(from, to, deltaNanos, data);
        updateSimulation(player, from, to, deltaNanos, wasGrounded, data);

        // The new position and time are stored only after all updates, so every update above still
        // compares against the previous move, while the checks below read the new position, for
        // example as the x, y and z metrics.
        data.setLastLocation(to);
        data.setLastMoveNanos(now);

        // Update behavioral profile after each movement event
        behavioralProfiler.updateProfile(player.getUniqueId(), data);

        // The checks run in this fixed order, and every one runs even if an earlier one reported,
        // so a single move can send several violations.
        runAndReport(antiFlyCheck, player, data);
        runAndReport(antiSpeedCheck, player, data);
        runAndReport(movementSimulationCheck, player, data);
        runAndReport(jesusCheck, player, data);
        runAndReport(noFallCheck, player, data);
        runAndReport(scaffoldCheck, player, data);
        runAndReport(advancedScaffoldCheck, player, data);
        // A block placed under the feet counts for the one move that follows it.
        data.setPlacingBlockAbove(false);
    }

    /**
     * Teleport, respawn and knockback times are wall-clock milliseconds, which updateSimulation
     * compares with System.currentTimeMillis() against its grace windows.
     */
    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        dataManager.getOrCreate(event.getPlayer()).setLastTeleportTime(System.currentTimeMillis());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        dataManager.getOrCreate(event.getPlayer()).setLastRespawnTime(System.currentTimeMillis());
    }

    /**
     * Any server-applied velocity counts as knockback here; its time opens the velocity grace
     * window, 800 ms by default.
     */
    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        dataManager.getOrCreate(event.getPlayer()).setLastKnockbackTime(System.currentTimeMillis());
    }

    /**
     * The flag is set only when the placed block's Y is below the player's block Y: standing at y
     * 64.3 (block Y 64), a block placed at y 63 sets it, while one at y 64 does not.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (event.getBlockPlaced().getY() < event.getPlayer().getLocation().getBlockY()) {
            dataManager.getOrCreate(event.getPlayer()).setPlacingBlockAbove(true);
        }
    }

    /**
     * airTicks counts consecutive move events without support, not game ticks: it resets to 0 on
     * any supported or explained move and otherwise increments once per event.
     */
    private void updateAirTicks(Player player, PlayerData data, boolean grounded) {
        boolean airborneLegitimately = grounded
                || player.isGliding()
                || player.isFlying()
                || player.isInsideVehicle()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        if (airborneLegitimately) {
            data.setAirTicks(0);
        } else {
            data.incrementAirTicks();
        }
    }

    /**
     * Horizontal speed in blocks per second. For example, 0.28 blocks over 50 ms gives 0.28 / 0.05
     * = 5.6 bps; time is floored at 1 ms to keep the result finite. The vertical speed beside it
     * is signed, positive when rising.
     */
    private void updateSpeed(Location from, Location to, long deltaNanos, PlayerData data) {
        double horizontalDistance = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        double seconds = Math.max(0.001D, deltaNanos / 1_000_000_000.0D);
        data.setLastMeasuredSpeedBps(horizontalDistance / seconds);
        // The same floored seconds are used here, so a drop of 0.08 blocks over 50 ms gives -1.6
        // bps.
        data.setLastMeasuredVerticalSpeedBps((to.getY() - from.getY()) / seconds);
    }

    /**
     * Only the destination is probed, at the feet block and at the block 0.1 below, and a flag is
     * true when either matches. Because inWater also accepts water below, every move that sets
     * onWater sets inWater as well.
     */
    private void updateMovementContext(Player player, Location to, PlayerData data) {
        Block feet = to.getBlock();
        Block below = to.clone().subtract(0, 0.1, 0).getBlock();
        Material feetType = feet.getType();
        Material belowType = below.getType();

        data.setInsideVehicle(player.isInsideVehicle());
        data.setUsingElytra(player.isGliding());
        data.setHasLevitationEffect(player.hasPotionEffect(PotionEffectType.LEVITATION));
        data.setHasSlowFallingEffect(player.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        data.setHasSpeedEffect(player.hasPotionEffect(PotionEffectType.SPEED));
        data.setInWater(feetType == Material.WATER || belowType == Material.WATER);
        data.setInLava(feetType == Material.LAVA || belowType == Material.LAVA);
        data.setOnLilyPad(belowType == Material.LILY_PAD);
        data.setOnWeb(feetType == Material.COBWEB || belowType == Material.COBWEB);
        data.setOnLadder(feetType == Material.LADDER || feetType == Material.VINE || belowType == Material.LADDER || belowType == Material.VINE);
        data.setOnIce(isIce(feetType) || isIce(belowType));
        data.setOnWater(belowType == Material.WATER && feetType != Material.WATER);
        // getBoots() is checked for null first because a player without boots has none; any Depth
        // Strider level above 0 sets the flag.
        data.setHasDepthStrider(player.getInventory().getBoots() != null
                && player.getInventory().getBoots().getEnchantmentLevel(Enchantment.DEPTH_STRIDER) > 0);
        data.setHasDolphinsGrace(player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE));
    }

    /**
     * Fall distance is the height lost in this single move only, and is zero when grounded or
     * rising. The client's on-ground flag is kept beside it, for NoFallCheck to hold against the
     * fall.
     */
    private void updateFallContext(Player player, PlayerData data, Location from, Location to, boolean grounded) {
        data.setLastOnGround(player.isOnGround());
        // For example, moving from y 70.0 to 69.6 without support records 0.4, while the same drop
        // from a supported start records 0.
        if (!grounded && from.getY() > to.getY()) {
            data.setLastFallDistance(from.getY() - to.getY());
        } else {
            data.setLastFallDistance(0.0D);
        }
    }

    /**
     * When the check is disabled, an empty sample is stored so that MovementSimulationCheck does
     * not read a stale sample from an earlier move.
     */
    private void updateSimulation(Player player, Location from, Location to, long deltaNanos, boolean grounded, PlayerData data) {
        if (!config.isCheckEnabled("movement.simulation")) {
            data.setLastMovementSimulation(MovementSimulationSample.empty());
            return;
        }
        long now = System.currentTimeMillis();
        // Any one of these states or a recent teleport, respawn or knockback exempts the move.
        // With the defaults, knockback 500 ms ago is inside the 800 ms window, but 900 ms ago is
        // not.
        boolean exempt = data.isInsideVehicle()
                || data.isUsingElytra()
                || data.isInWater()
                || data.isInLava()
                || data.isOnWater()
                || data.isOnWeb()
                || data.isOnLadder()
                || data.isOnIce()
                || data.isOnLilyPad()
                || data.hasLevitationEffect()
                || data.hasSlowFallingEffect()
                || now - data.getLastTeleportTime() < config.getInt("checks.movement.simulation.teleport-grace-millis", 1250)
                || now - data.getLastRespawnTime() < config.getInt("checks.movement.simulation.respawn-grace-millis", 2000)
                || now - data.getLastKnockbackTime() < config.getInt("checks.movement.simulation.velocity-grace-millis", 800);
        // On exemption the buffer and carried vertical velocity are reset, so the next simulated
        // move starts from zero instead of from speed gained in water, on an elytra or across a
        // teleport.
        if (exempt) {
            data.setMovementSimulationBuffer(0);
            data.setLastVerticalVelocity(0.0D);
            data.setLastMovementSimulation(MovementSimulationSample.empty());
            return;
        }

        // Uncertainty is judged at the destination, with grounded taken from the start, and it
        // widens the envelope's tolerances through the last two inputs.
        MovementUncertainty uncertainty = calculateUncertainty(player, to, grounded);
        MovementEnvelope.Result result = MovementEnvelope.evaluate(new MovementEnvelope.Input(
                to.getX() - from.getX(),
                to.getY() - from.getY(),
                to.getZ() - from.getZ(),
                deltaNanos,
                player.getWalkSpeed(),
                player.isSprinting(),
                player.isSneaking(),
                effectAmplifier(player, PotionEffectType.SPEED),
                effectAmplifier(player, PotionEffectType.SLOWNESS),
                effectAmplifier(player, PotionEffectType.JUMP_BOOST),
                grounded,
                data.getLastVerticalVelocity(),
                data.getPing(),
                data.getServerTps(),
                config.getInt("checks.movement.simulation.max-latency-ticks", 6),
                config.getDouble("checks.movement.simulation.base-horizontal-tolerance", 0.055D),
                config.getDouble("checks.movement.simulation.base-vertical-tolerance", 0.08D),
                uncertainty.horizontal(),
                uncertainty.vertical()));
        // The velocity per tick feeds the next evaluate call as lastVerticalVelocity: a rise of
        // 0.84 over 2 elapsed ticks stores 0.42.
        data.setLastVerticalVelocity((to.getY() - from.getY()) / result.elapsedTicks());
        // The sample keeps both the measured values and the limits and excesses, so
        // MovementSimulationCheck can decide and report without redoing the envelope.
        data.setLastMovementSimulation(new MovementSimulationSample(
                System.nanoTime(),
                result.elapsedTicks(),
                result.horizontalDistance(),
                result.verticalDelta(),
                result.horizontalLimit(),
                result.verticalLimit(),
                result.horizontalExcess(),
                result.verticalExcess(),
                result.expectedAirVelocity(),
                uncertainty.horizontal(),
                uncertainty.vertical(),
                uncertainty.summary(),
                false));
    }

    /**
     * Each matched condition adds its configured horizontal and vertical slack, and build caps the
     * totals. For example, a nearby mob plus scaffolding gives 0.12 + 0.08 = 0.20 horizontal,
     * which is capped to the default 0.18.
     */
    private MovementUncertainty calculateUncertainty(Player player, Location to, boolean grounded) {
        MovementUncertainty.Builder uncertainty = MovementUncertainty.builder();
        if (hasNearbyPushableEntity(player)) {
            uncertainty.add(MovementUncertainty.Reason.ENTITY_COLLISION,
                    config.getDouble("checks.movement.simulation.uncertainty.entity-collision-horizontal", 0.12D),
                    config.getDouble("checks.movement.simulation.uncertainty.entity-collision-vertical", 0.04D));
        }
        // Edge slack needs all three conditions: sneaking, supported at the start, and an open
        // corner under the destination. It adds horizontal slack only.
        if (player.isSneaking() && grounded && isNearOpenEdge(to)) {
            uncertainty.add(MovementUncertainty.Reason.EDGE_SNEAK,
                    config.getDouble("checks.movement.simulation.uncertainty.edge-sneak-horizontal", 0.04D), 0.0D);
        }

        Block below = to.clone().subtract(0.0D, 0.1D, 0.0D).getBlock();
        Material belowType = below.getType();
        // Slime and honey are tested only at the block below, while bubble columns and scaffolding
        // are also tested at the feet block.
        if (belowType == Material.SLIME_BLOCK) {
            uncertainty.add(MovementUncertainty.Reason.BOUNCY_BLOCK,
                    config.getDouble("checks.movement.simulation.uncertainty.bouncy-horizontal", 0.05D),
                    config.getDouble("checks.movement.simulation.uncertainty.bouncy-vertical", 0.2D));
        }
        if (belowType == Material.HONEY_BLOCK) {
            uncertainty.add(MovementUncertainty.Reason.HONEY,
                    config.getDouble("checks.movement.simulation.uncertainty.honey-horizontal", 0.04D),
                    config.getDouble("checks.movement.simulation.uncertainty.honey-vertical", 0.06D));
        }
        if (belowType == Material.BUBBLE_COLUMN || to.getBlock().getType() == Material.BUBBLE_COLUMN) {
            uncertainty.add(MovementUncertainty.Reason.BUBBLE_COLUMN, 0.0D,
                    config.getDouble("checks.movement.simulation.uncertainty.bubble-vertical", 0.25D));
        }
        if (belowType == Material.SCAFFOLDING || to.getBlock().getType() == Material.SCAFFOLDING) {
            uncertainty.add(MovementUncertainty.Reason.SCAFFOLDING,
                    config.getDouble("checks.movement.simulation.uncertainty.scaffolding-horizontal", 0.08D),
                    config.getDouble("checks.movement.simulation.uncertainty.scaffolding-vertical", 0.08D));
        }
        return uncertainty.build(
                config.getDouble("checks.movement.simulation.uncertainty.max-horizontal", 0.18D),
                config.getDouble("checks.movement.simulation.uncertainty.max-vertical", 0.3D));
    }

    /**
     * The box reaches 0.65 blocks sideways and 0.75 vertically around the player. Any valid,
     * living LivingEntity in it, players included, counts as something that can push.
     */
    private boolean hasNearbyPushableEntity(Player player) {
        for (Entity nearby : player.getNearbyEntities(0.65D, 0.75D, 0.65D)) {
            if (nearby.isValid() && !nearby.isDead() && nearby instanceof LivingEntity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Four diagonal points 0.28 out and 0.05 down are probed, and one open point is enough. A
     * player can therefore be supported by isSupported and near an edge at the same time.
     */
    private boolean isNearOpenEdge(Location reference) {
        double[][] offsets = {{0.28D, 0.28D}, {0.28D, -0.28D}, {-0.28D, 0.28D}, {-0.28D, -0.28D}};
        for (double[] offset : offsets) {
            Block below = reference.clone().add(offset[0], -0.05D, offset[1]).getBlock();
            if (!below.getType().isSolid() && below.getType() != Material.LILY_PAD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Amplifier 0 is level I, so -1 marks the absence of the effect for MovementEnvelope.
     */
    private int effectAmplifier(Player player, PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        return effect == null ? -1 : effect.getAmplifier();
    }

    private boolean isSupported(Location location) {
        // The centre and the four corners of the 0.6-wide player box are probed, so a player
        // standing on a block edge is supported too.
        double[][] offsets = {{0.0D, 0.0D}, {0.3D, 0.3D}, {0.3D, -0.3D}, {-0.3D, 0.3D}, {-0.3D, -0.3D}};
        for (double[] offset : offsets) {
            Block below = location.clone().add(offset[0], -0.05D, offset[1]).getBlock();
            // Lily pads are accepted explicitly next to solid blocks, and one supported probe
            // point out of the five is enough.
            if (below.getType().isSolid() || below.getType() == Material.LILY_PAD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only these four ice types set onIce; any other slippery block is treated as ordinary ground.
     */
    private boolean isIce(Material material) {
        return material == Material.ICE
                || material == Material.PACKED_ICE
                || material == Material.BLUE_ICE
                || material == Material.FROSTED_ICE;
    }

    /**
     * handle runs before the exemption test, so a check's buffers still advance for exempt
     * players; only the report is skipped.
     */
    private void runAndReport(Check check, Player player, PlayerData data) {
        Optional<CheckViolation> maybeViolation = check.handle(data);
        if (maybeViolation.isEmpty()) {
            return;
        }
        CheckViolation rawViolation = maybeViolation.get();
        if (plugin.isPlayerExemptFromCheck(player, rawViolation.checkName())) {
            return;
        }
        
        // Get behavioral profiling metrics
        double anomalyScore = behavioralProfiler.getAnomalyScore(player.getUniqueId(), data);
        boolean isBaselineAnomalous = behavioralProfiler.isAnomalous(player.getUniqueId(), rawViolation, data);
        
        // Record violation in profiler
        behavioralProfiler.recordViolation(player.getUniqueId(), rawViolation.checkName());

        // The metrics are copied into a new map, so the entries added here never write into the
        // map the check returned.
        Map<String, Object> reviewMetrics = new HashMap<>(rawViolation.metrics());
        // The name must equal MovementSimulationCheck.getName() exactly. That check alone is
        // marked predictive and eligible for automatic punishment, and every other check is sent
        // as review only.
        boolean predictiveMovementEvidence = "MovementSimulationCheck".equals(rawViolation.checkName());
        reviewMetrics.put("evidence_quality", predictiveMovementEvidence ? "predictive_simulation" : "heuristic");
        reviewMetrics.put("review_only", !predictiveMovementEvidence);
        reviewMetrics.put("auto_punish_eligible", predictiveMovementEvidence);
        reviewMetrics.put("behavioral_anomaly_score", anomalyScore);
        reviewMetrics.put("behavioral_baseline_anomalous", isBaselineAnomalous);
        reviewMetrics.put("movement_speed_bps", data.getLastMeasuredSpeedBps());
        reviewMetrics.put("ping", data.getPing());
        reviewMetrics.put("tps", data.getServerTps());
        // The rebuilt violation keeps the raw name, category, severity, points and timestamp and
        // changes only the metrics.
        CheckViolation violation = new CheckViolation(
                rawViolation.checkName(),
                rawViolation.category(),
                rawViolation.severity(),
                rawViolation.points(),
                reviewMetrics,
                rawViolation.timestamp()
        );

        // Check if this violation forms part of a correlated attack chain
        Optional<CorrelationEngine.CorrelatedViolation> correlated = correlationEngine.analyze(violation, player.getUniqueId());

        if (correlated.isEmpty()) {
            apiClient.sendViolationWithOfflineBuffer(player.getUniqueId(), player.getName(), violation);
        } else {
            // Escalate severity and points, and enrich metrics with correlation info
            CorrelationEngine.CorrelatedViolation cv = correlated.get();
            Map<String, Object> enrichedMetrics = new HashMap<>(reviewMetrics);
            enrichedMetrics.put("original_violation", rawViolation.checkName());
            enrichedMetrics.put("correlation_score", cv.correlationScore());
            enrichedMetrics.put("correlation_count", cv.violationCount());
            enrichedMetrics.put("correlation_distinct_checks", cv.distinctCheckCount());
            
            // The escalated violation is renamed, for example "JesusCheck (correlated)", takes its
            // severity and points from the correlation result, and is stamped with the current
            // time instead of the raw timestamp.
            CheckViolation escalated = new CheckViolation(
                    rawViolation.checkName() + " (correlated)",
                    rawViolation.category(),
                    cv.escalatedSeverity(),
                    cv.correlatedPoints(),
                    enrichedMetrics,
                    System.currentTimeMillis()
            );
            apiClient.sendViolationWithOfflineBuffer(player.getUniqueId(), player.getName(), escalated);
        }
    }

    /**
     * The first entry of the server's TPS array is read and capped at 20; any Throwable, including
     * a missing method on servers without getTPS, falls back to a full 20.
     */
    private double currentTps() {
        try {
            return Math.min(20.0D, plugin.getServer().getTPS()[0]);
        } catch (Throwable ignored) {
            return 20.0D;
        }
    }
}
