/*
 * Holds the per-player state an anticheat keeps between events: identity, last position and
 * rotation, measured speeds and packet rates, environment and potion flags, and a buffer,
 * violation level and decay time for each check. Most members are plain getters and setters with
 * no checks, so callers own the meaning and the update order of each value. Two rolling histories
 * carry their own pruning rules: click timestamps are trimmed to a four-second window whenever a
 * click is recorded, and mining samples are capped by count on insert and pruned by time on read.
 * Only the two mining methods are synchronized; every other field is unguarded.
 */
package anticheat.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Each check uses a triple of fields: a buffer of ticks, a violation level, and a last-decay time.
 * The getters and setters only store these values. Raising, decaying and resetting them is left
 * entirely to the caller.
 */
public class PlayerData {

    /**
     * Fixed at construction from the player; unlike name, it has no setter.
     */
    private final UUID uuid;
    private String name;

    /**
     * setLastLocation stores the reference it is given, so a caller that later mutates that same
     * Location object also changes this stored value.
     */
    private Location lastLocation;
    /**
     * Read from System.nanoTime, so only the difference between two readings means anything; it
     * must not be compared with the millisecond fields below.
     */
    private long lastMoveNanos;
    /**
     * Counts up through incrementAirTicks with no upper bound and returns to a chosen value only
     * through setAirTicks.
     */
    private int airTicks = 0;

    private float lastYaw;
    private float lastPitch;

    /**
     * Clicks are kept for four seconds, although clicksInLastSecond counts only the last 1000 ms;
     * the longer history stays available to callers of getRecentClickTimestamps.
     */
    private static final long CLICK_HISTORY_WINDOW_MILLIS = 4000L;
    /**
     * Ordered oldest-first only if recordClick receives timestamps that never decrease, because
     * trimming looks only at the head.
     */
    private final Deque<Long> recentClickTimestamps = new ArrayDeque<>();

    private int ping = 0;
    /**
     * Starts at 20.0 until a caller stores a measured value.
     */
    private double serverTps = 20.0;
    private double lastRotationChangeDegrees = 0.0;
    private double lastReachDistance = 0.0;
    private double lastMeasuredSpeedBps = 0.0;
    private double lastMeasuredVerticalSpeedBps = 0.0;
    private double lastMeasuredPacketRate = 0.0;
    private double lastMeasuredMovementPacketRate = 0.0;
    private String clientBrand;

    private double lastVerticalVelocity = 0.0;
    /**
     * Starts as the empty() sample rather than null. Its setter stores the argument as given,
     * unlike setLastHitboxSample, which replaces null with empty().
     */
    private MovementSimulationSample lastMovementSimulation = MovementSimulationSample.empty();
    /**
     * Kept at zero or above by its setter.
     */
    private int movementSimulationBuffer;

    private boolean onWater = false;
    private boolean hasDepthStrider = false;
    private boolean hasDolphinsGrace = false;

    private boolean lastOnGround = true;
    private double lastFallDistance = 0.0;
    private int totalBlocksBroken = 0;
    private int valuableOresFound = 0;
    /**
     * A hard count cap; recordMiningSample evicts the oldest sample once the deque would exceed
     * it.
     */
    private static final int MAX_MINING_SAMPLES = 1200;
    private final Deque<MiningSample> recentMiningSamples = new ArrayDeque<>();
    /**
     * Zero until a caller records an alert time.
     */
    private long lastXrayAlertMillis = 0L;

    private boolean placingBlockAbove = false;
    private int attacksWithoutSwing = 0;

    private int armorChangesPerTick = 0;
    private int armorChangesPerSecond = 0;
    private int outOfOrderPackets = 0;
    private long lastPacketTime = 0L;
    private int packetSequenceNumber = 0;

    /**
     * Both packet buffers are clamped at zero by their setters, so a decrement below zero lands at
     * 0.
     */
    private int timerPacketRateBuffer = 0;
    private int packetFrequencyBuffer = 0;

    private int flyBufferTicks = 0;
    private int flyViolationLevel = 0;
    /**
     * Seeded with the wall clock when the object is created, so the first decay interval is
     * measured from creation and not from the epoch. The same seeding is repeated for every
     * check's decay time below.
     */
    private long lastFlyDecayTime = System.currentTimeMillis();

    private int speedBufferTicks = 0;
    private int speedViolationLevel = 0;
    private long lastSpeedDecayTime = System.currentTimeMillis();

    private int waterWalkBuffer = 0;

    private int noFallBufferTicks = 0;
    private int noFallViolationLevel = 0;
    private long lastNoFallDecayTime = System.currentTimeMillis();

    private int scaffoldBufferTicks = 0;
    private int scaffoldViolationLevel = 0;
    private long lastScaffoldDecayTime = System.currentTimeMillis();

    private int reachBufferTicks = 0;
    private int reachViolationLevel = 0;
    private long lastReachDecayTime = System.currentTimeMillis();

    private int killAuraBufferTicks = 0;
    private int killAuraViolationLevel = 0;
    private long lastKillAuraDecayTime = System.currentTimeMillis();

    private int autoClickerBufferTicks = 0;
    private int autoClickerViolationLevel = 0;
    private long lastAutoClickerDecayTime = System.currentTimeMillis();

    private int hitboxBufferTicks = 0;
    private int hitboxViolationLevel = 0;
    private long lastHitboxDecayTime = System.currentTimeMillis();

    private int swingBufferTicks = 0;
    private int swingViolationLevel = 0;
    private long lastSwingDecayTime = System.currentTimeMillis();

    private int autoArmorBufferTicks = 0;
    private int autoArmorViolationLevel = 0;
    private long lastAutoArmorDecayTime = System.currentTimeMillis();

    /**
     * Null until a target is recorded.
     */
    private String lastTargetEntityType = null;
    private double lastTargetDistance = 0.0;
    /**
     * Never null, because its setter substitutes empty() for a null argument.
     */
    private HitboxSample lastHitboxSample = HitboxSample.empty();

    private boolean insideVehicle = false;
    private boolean usingElytra = false;
    private boolean hasLevitationEffect = false;
    private boolean hasSlowFallingEffect = false;
    private boolean hasSpeedEffect = false;
    private boolean inWater = false;
    private boolean inLava = false;
    private boolean onLilyPad = false;
    private boolean onWeb = false;
    private boolean onLadder = false;
    private boolean onIce = false;

    /**
     * These three times stay 0 until a caller sets them.
     */
    private long lastRespawnTime = 0L;
    private long lastTeleportTime = 0L;
    private long lastKnockbackTime = 0L;

    /**
     * Seeds the baselines (location, a nanoTime stamp and rotation) so the first movement or
     * rotation delta has something to compare against. Yaw and pitch come from the player's
     * location at construction time.
     */
    public PlayerData(Player player) {
        this.uuid = player.getUniqueId();
        this.name = player.getName();
        this.lastLocation = player.getLocation();
        this.lastMoveNanos = System.nanoTime();
        this.lastYaw = player.getLocation().getYaw();
        this.lastPitch = player.getLocation().getPitch();
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location loc) {
        this.lastLocation = loc;
    }

    public long getLastMoveNanos() {
        return lastMoveNanos;
    }

    public void setLastMoveNanos(long nanos) {
        this.lastMoveNanos = nanos;
    }

    public int getAirTicks() {
        return airTicks;
    }

    public void setAirTicks(int airTicks) {
        this.airTicks = airTicks;
    }

    /**
     * Unbounded; the only way back down is setAirTicks.
     */
    public void incrementAirTicks() {
        this.airTicks++;
    }

    public float getLastYaw() {
        return lastYaw;
    }

    public float getLastPitch() {
        return lastPitch;
    }

    /**
     * Yaw and pitch are always written together, so the pair always comes from the same update.
     */
    public void setLastRotation(float yaw, float pitch) {
        this.lastYaw = yaw;
        this.lastPitch = pitch;
    }

    /**
     * Returns the live deque and not a copy, so anything a caller adds or removes changes the
     * history that recordClick and clicksInLastSecond see. The deque has no locking.
     */
    public Deque<Long> getRecentClickTimestamps() {
        return recentClickTimestamps;
    }

    /**
     * Appends the click, then pops entries from the head while they are more than 4000 ms older
     * than nowMillis. For example, with nowMillis 10000, a head entry at 5999 (4001 ms old) is
     * dropped and one at 6000 (exactly 4000 ms) is kept. The new entry is 0 ms old, so it always
     * survives.
     */
    public void recordClick(long nowMillis) {
        recentClickTimestamps.addLast(nowMillis);

        // Trimming stops at the first entry still inside the window. An older timestamp sitting
        // behind it, which can only happen if calls arrive out of order, stays in the deque.
        while (!recentClickTimestamps.isEmpty() && (nowMillis - recentClickTimestamps.peekFirst()) > CLICK_HISTORY_WINDOW_MILLIS) {
            recentClickTimestamps.pollFirst();
        }
    }

    /**
     * Counts entries at most 1000 ms old, measured against the current wall clock rather than the
     * time given to recordClick. It does not trim the deque. For example, at now = 10000 the
     * timestamps 8500, 9000 and 9600 give 2: 9000 is exactly 1000 ms old and counts, 8500 does
     * not. Timestamps later than now have a negative age and are also counted.
     */
    public int clicksInLastSecond() {
        long nowMillis = System.currentTimeMillis();
        int clicks = 0;

        for (Long timestamp : recentClickTimestamps) {
            if (nowMillis - timestamp <= 1000L) {
                clicks++;
            }
        }

        return clicks;
    }

    /**
     * The size as of the last trim in recordClick. Passing time alone does not shrink it, so it
     * can still include clicks up to four seconds older than the most recent click.
     */
    public int clickHistorySampleCount() {
        return recentClickTimestamps.size();
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public double getServerTps() {
        return serverTps;
    }

    public void setServerTps(double serverTps) {
        this.serverTps = serverTps;
    }

    public double getLastRotationChangeDegrees() {
        return lastRotationChangeDegrees;
    }

    public void setLastRotationChangeDegrees(double degrees) {
        this.lastRotationChangeDegrees = degrees;
    }

    public double getLastReachDistance() {
        return lastReachDistance;
    }

    public void setLastReachDistance(double distance) {
        this.lastReachDistance = distance;
    }

    public double getLastMeasuredSpeedBps() {
        return lastMeasuredSpeedBps;
    }

    public void setLastMeasuredSpeedBps(double speedBps) {
        this.lastMeasuredSpeedBps = speedBps;
    }

    public double getLastMeasuredVerticalSpeedBps() {
        return lastMeasuredVerticalSpeedBps;
    }

    public void setLastMeasuredVerticalSpeedBps(double verticalSpeedBps) {
        this.lastMeasuredVerticalSpeedBps = verticalSpeedBps;
    }

    public double getLastMeasuredPacketRate() {
        return lastMeasuredPacketRate;
    }

    public void setLastMeasuredPacketRate(double packetRate) {
        this.lastMeasuredPacketRate = packetRate;
    }

    public double getLastMeasuredMovementPacketRate() {
        return lastMeasuredMovementPacketRate;
    }

    public void setLastMeasuredMovementPacketRate(double packetRate) {
        this.lastMeasuredMovementPacketRate = packetRate;
    }

    public String getClientBrand() {
        return clientBrand;
    }

    public void setClientBrand(String clientBrand) {
        this.clientBrand = clientBrand;
    }

    public double getLastVerticalVelocity() {
        return lastVerticalVelocity;
    }

    public void setLastVerticalVelocity(double lastVerticalVelocity) {
        this.lastVerticalVelocity = lastVerticalVelocity;
    }

    public MovementSimulationSample getLastMovementSimulation() {
        return lastMovementSimulation;
    }

    public void setLastMovementSimulation(MovementSimulationSample lastMovementSimulation) {
        this.lastMovementSimulation = lastMovementSimulation;
    }

    public int getMovementSimulationBuffer() {
        return movementSimulationBuffer;
    }

    public void setMovementSimulationBuffer(int movementSimulationBuffer) {
        // Negative input is stored as 0; for example, -3 becomes 0.
        this.movementSimulationBuffer = Math.max(0, movementSimulationBuffer);
    }

    public boolean isOnWater() {
        return onWater;
    }

    public void setOnWater(boolean onWater) {
        this.onWater = onWater;
    }

    public boolean hasDepthStrider() {
        return hasDepthStrider;
    }

    public void setHasDepthStrider(boolean hasDepthStrider) {
        this.hasDepthStrider = hasDepthStrider;
    }

    // Only the effects tracked by this class are reported; any other type yields false.
    public boolean hasPotionEffect(PotionEffectType type) {
        // Compares by reference against the PotionEffectType constants and returns the cached
        // flags from the setters, not the player's live effects. Dolphin's Grace reads the flag
        // set by setHasDolphinsGrace.
        if (type == PotionEffectType.DOLPHINS_GRACE) {
            return hasDolphinsGrace;
        }
        if (type == PotionEffectType.LEVITATION) {
            return hasLevitationEffect;
        }
        if (type == PotionEffectType.SLOW_FALLING) {
            return hasSlowFallingEffect;
        }
        if (type == PotionEffectType.SPEED) {
            return hasSpeedEffect;
        }
        return false;
    }

    public void setHasDolphinsGrace(boolean hasDolphinsGrace) {
        this.hasDolphinsGrace = hasDolphinsGrace;
    }

    public boolean hasDolphinsGrace() {
        return hasDolphinsGrace;
    }

    public boolean isLastOnGround() {
        return lastOnGround;
    }

    public void setLastOnGround(boolean lastOnGround) {
        this.lastOnGround = lastOnGround;
    }

    public double getLastFallDistance() {
        return lastFallDistance;
    }

    public void setLastFallDistance(double lastFallDistance) {
        this.lastFallDistance = lastFallDistance;
    }

    public int getTotalBlocksBroken() {
        return totalBlocksBroken;
    }

    /**
     * Lifetime counter with no reset or setter; it is never trimmed with the mining samples.
     */
    public void incrementTotalBlocksBroken() {
        this.totalBlocksBroken++;
    }

    public int getValuableOresFound() {
        return valuableOresFound;
    }

    /**
     * Like totalBlocksBroken, this only ever grows.
     */
    public void incrementValuableOresFound() {
        this.valuableOresFound++;
    }

    /**
     * Appends the sample, then removes the oldest until the size is back to 1200. The 1201st
     * insert evicts the first sample. The cap is by count, not by age.
     */
    public synchronized void recordMiningSample(MiningSample sample) {
        recentMiningSamples.addLast(sample);
        while (recentMiningSamples.size() > MAX_MINING_SAMPLES) {
            recentMiningSamples.removeFirst();
        }
    }

    /**
     * Removes samples from the head while their brokenAtMillis is earlier than the cutoff, then
     * returns a new list of what remains. With a cutoff of 5000, heads at 4000 and 4999 are
     * dropped and one at 5000 is kept. The removal is permanent, so a later call with an earlier
     * cutoff cannot see those samples again. Pruning also stops at the first sample at or after
     * the cutoff, so it relies on samples being recorded in time order.
     */
    public synchronized List<MiningSample> getMiningSamplesSince(long cutoffMillis) {
        while (!recentMiningSamples.isEmpty() && recentMiningSamples.peekFirst().brokenAtMillis() < cutoffMillis) {
            recentMiningSamples.removeFirst();
        }

        // The copy is taken under the same lock as recordMiningSample, so callers can iterate it
        // while mining events keep adding samples.
        return new ArrayList<>(recentMiningSamples);
    }

    public long getLastXrayAlertMillis() {
        return lastXrayAlertMillis;
    }

    public void setLastXrayAlertMillis(long lastXrayAlertMillis) {
        this.lastXrayAlertMillis = lastXrayAlertMillis;
    }

    public boolean isPlacingBlockAbove() {
        return placingBlockAbove;
    }

    public void setPlacingBlockAbove(boolean placingBlockAbove) {
        this.placingBlockAbove = placingBlockAbove;
    }

    public int getAttacksWithoutSwing() {
        return attacksWithoutSwing;
    }

    public void setAttacksWithoutSwing(int attacksWithoutSwing) {
        this.attacksWithoutSwing = attacksWithoutSwing;
    }

    /**
     * Grows without bound; setAttacksWithoutSwing is the way to reset it.
     */
    public void incrementAttacksWithoutSwing() {
        this.attacksWithoutSwing++;
    }

    public int getArmorChangesPerSecond() {
        return armorChangesPerSecond;
    }

    public void setArmorChangesPerSecond(int armorChangesPerSecond) {
        this.armorChangesPerSecond = armorChangesPerSecond;
    }

    public int getArmorChangesPerTick() {
        return armorChangesPerTick;
    }

    public void setArmorChangesPerTick(int armorChangesPerTick) {
        this.armorChangesPerTick = armorChangesPerTick;
    }

    public int getOutOfOrderPackets() {
        return outOfOrderPackets;
    }

    public void setOutOfOrderPackets(int outOfOrderPackets) {
        this.outOfOrderPackets = outOfOrderPackets;
    }

    /**
     * Incremented one at a time; setOutOfOrderPackets can reset or adjust it.
     */
    public void incrementOutOfOrderPackets() {
        this.outOfOrderPackets++;
    }

    public long getLastPacketTime() {
        return lastPacketTime;
    }

    public void setLastPacketTime(long lastPacketTime) {
        this.lastPacketTime = lastPacketTime;
    }

    public int getPacketSequenceNumber() {
        return packetSequenceNumber;
    }

    public void setPacketSequenceNumber(int packetSequenceNumber) {
        this.packetSequenceNumber = packetSequenceNumber;
    }

    /**
     * A plain int increment, so after Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    public void incrementPacketSequence() {
        this.packetSequenceNumber++;
    }

    public int getTimerPacketRateBuffer() {
        return timerPacketRateBuffer;
    }

    public void setTimerPacketRateBuffer(int timerPacketRateBuffer) {
        // Clamped at zero. For example, a caller storing getTimerPacketRateBuffer() - 2 when the
        // buffer is 1 stores 0.
        this.timerPacketRateBuffer = Math.max(0, timerPacketRateBuffer);
    }

    public int getPacketFrequencyBuffer() {
        return packetFrequencyBuffer;
    }

    public void setPacketFrequencyBuffer(int packetFrequencyBuffer) {
        this.packetFrequencyBuffer = Math.max(0, packetFrequencyBuffer);
    }

    public int getFlyBufferTicks() {
        return flyBufferTicks;
    }

    /**
     * Unlike the packet buffers, the fly buffer and violation setters store any value, including
     * negatives.
     */
    public void setFlyBufferTicks(int flyBufferTicks) {
        this.flyBufferTicks = flyBufferTicks;
    }

    public int getFlyViolationLevel() {
        return flyViolationLevel;
    }

    public void setFlyViolationLevel(int flyViolationLevel) {
        this.flyViolationLevel = flyViolationLevel;
    }

    public long getLastFlyDecayTime() {
        return lastFlyDecayTime;
    }

    public void setLastFlyDecayTime(long lastFlyDecayTime) {
        this.lastFlyDecayTime = lastFlyDecayTime;
    }

    /**
     * These environment flags are snapshots stored by callers. Nothing here refreshes them from
     * the player.
     */
    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    public void setInsideVehicle(boolean insideVehicle) {
        this.insideVehicle = insideVehicle;
    }

    public boolean isUsingElytra() {
        return usingElytra;
    }

    public void setUsingElytra(boolean usingElytra) {
        this.usingElytra = usingElytra;
    }

    public boolean hasLevitationEffect() {
        return hasLevitationEffect;
    }

    public void setHasLevitationEffect(boolean hasLevitationEffect) {
        this.hasLevitationEffect = hasLevitationEffect;
    }

    public boolean hasSlowFallingEffect() {
        return hasSlowFallingEffect;
    }

    public void setHasSlowFallingEffect(boolean hasSlowFallingEffect) {
        this.hasSlowFallingEffect = hasSlowFallingEffect;
    }

    public boolean isInWater() {
        return inWater;
    }

    public void setInWater(boolean inWater) {
        this.inWater = inWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public void setInLava(boolean inLava) {
        this.inLava = inLava;
    }

    public boolean isOnLilyPad() {
        return onLilyPad;
    }

    public void setOnLilyPad(boolean onLilyPad) {
        this.onLilyPad = onLilyPad;
    }

    public boolean isOnWeb() {
        return onWeb;
    }

    public void setOnWeb(boolean onWeb) {
        this.onWeb = onWeb;
    }

    public boolean isOnLadder() {
        return onLadder;
    }

    public void setOnLadder(boolean onLadder) {
        this.onLadder = onLadder;
    }

    public long getLastRespawnTime() {
        return lastRespawnTime;
    }

    public void setLastRespawnTime(long lastRespawnTime) {
        this.lastRespawnTime = lastRespawnTime;
    }

    public long getLastTeleportTime() {
        return lastTeleportTime;
    }

    public void setLastTeleportTime(long lastTeleportTime) {
        this.lastTeleportTime = lastTeleportTime;
    }

    public long getLastKnockbackTime() {
        return lastKnockbackTime;
    }

    public void setLastKnockbackTime(long lastKnockbackTime) {
        this.lastKnockbackTime = lastKnockbackTime;
    }

    public int getSpeedBufferTicks() {
        return speedBufferTicks;
    }

    public void setSpeedBufferTicks(int speedBufferTicks) {
        this.speedBufferTicks = speedBufferTicks;
    }

    public int getSpeedViolationLevel() {
        return speedViolationLevel;
    }

    public void setSpeedViolationLevel(int speedViolationLevel) {
        this.speedViolationLevel = speedViolationLevel;
    }

    public long getLastSpeedDecayTime() {
        return lastSpeedDecayTime;
    }

    public void setLastSpeedDecayTime(long lastSpeedDecayTime) {
        this.lastSpeedDecayTime = lastSpeedDecayTime;
    }

    public boolean hasSpeedEffect() {
        return hasSpeedEffect;
    }

    public void setHasSpeedEffect(boolean hasSpeedEffect) {
        this.hasSpeedEffect = hasSpeedEffect;
    }

    public boolean isOnIce() {
        return onIce;
    }

    public void setOnIce(boolean onIce) {
        this.onIce = onIce;
    }

    public int getWaterWalkBuffer() {
        return waterWalkBuffer;
    }

    /**
     * The water-walk buffer has no setter; it changes only by increments of one or a reset to
     * zero.
     */
    public void incrementWaterWalkBuffer() {
        this.waterWalkBuffer++;
    }

    public void resetWaterWalkBuffer() {
        this.waterWalkBuffer = 0;
    }

    public int getNoFallBufferTicks() {
        return noFallBufferTicks;
    }

    public void setNoFallBufferTicks(int noFallBufferTicks) {
        this.noFallBufferTicks = noFallBufferTicks;
    }

    public int getNoFallViolationLevel() {
        return noFallViolationLevel;
    }

    public void setNoFallViolationLevel(int noFallViolationLevel) {
        this.noFallViolationLevel = noFallViolationLevel;
    }

    public long getLastNoFallDecayTime() {
        return lastNoFallDecayTime;
    }

    public void setLastNoFallDecayTime(long lastNoFallDecayTime) {
        this.lastNoFallDecayTime = lastNoFallDecayTime;
    }

    public int getScaffoldBufferTicks() {
        return scaffoldBufferTicks;
    }

    public void setScaffoldBufferTicks(int scaffoldBufferTicks) {
        this.scaffoldBufferTicks = scaffoldBufferTicks;
    }

    public int getScaffoldViolationLevel() {
        return scaffoldViolationLevel;
    }

    public void setScaffoldViolationLevel(int scaffoldViolationLevel) {
        this.scaffoldViolationLevel = scaffoldViolationLevel;
    }

    public long getLastScaffoldDecayTime() {
        return lastScaffoldDecayTime;
    }

    public void setLastScaffoldDecayTime(long lastScaffoldDecayTime) {
        this.lastScaffoldDecayTime = lastScaffoldDecayTime;
    }

    public boolean hasScaffoldEffect() {
        return false;
    }

    public int getReachBufferTicks() {
        return reachBufferTicks;
    }

    public void setReachBufferTicks(int reachBufferTicks) {
        this.reachBufferTicks = reachBufferTicks;
    }

    public int getReachViolationLevel() {
        return reachViolationLevel;
    }

    public void setReachViolationLevel(int reachViolationLevel) {
        this.reachViolationLevel = reachViolationLevel;
    }

    public long getLastReachDecayTime() {
        return lastReachDecayTime;
    }

    public void setLastReachDecayTime(long lastReachDecayTime) {
        this.lastReachDecayTime = lastReachDecayTime;
    }

    public String getLastTargetEntityType() {
        return lastTargetEntityType;
    }

    public void setLastTargetEntityType(String lastTargetEntityType) {
        this.lastTargetEntityType = lastTargetEntityType;
    }

    public double getLastTargetDistance() {
        return lastTargetDistance;
    }

    public void setLastTargetDistance(double lastTargetDistance) {
        this.lastTargetDistance = lastTargetDistance;
    }

    public HitboxSample getLastHitboxSample() {
        return lastHitboxSample;
    }

    public void setLastHitboxSample(HitboxSample lastHitboxSample) {
        // Replacing null with empty() keeps getLastHitboxSample from ever returning null.
        this.lastHitboxSample = lastHitboxSample == null ? HitboxSample.empty() : lastHitboxSample;
    }

    public int getKillAuraBufferTicks() {
        return killAuraBufferTicks;
    }

    public void setKillAuraBufferTicks(int killAuraBufferTicks) {
        this.killAuraBufferTicks = killAuraBufferTicks;
    }

    public int getKillAuraViolationLevel() {
        return killAuraViolationLevel;
    }

    public void setKillAuraViolationLevel(int killAuraViolationLevel) {
        this.killAuraViolationLevel = killAuraViolationLevel;
    }

    public long getLastKillAuraDecayTime() {
        return lastKillAuraDecayTime;
    }

    /**
     * Each decay time is stored as given; the unit is whatever the caller uses, and the
     * constructor seeds it with the wall clock in milliseconds.
     */
    public void setLastKillAuraDecayTime(long lastKillAuraDecayTime) {
        this.lastKillAuraDecayTime = lastKillAuraDecayTime;
    }

    public int getAutoClickerBufferTicks() {
        return autoClickerBufferTicks;
    }

    public void setAutoClickerBufferTicks(int autoClickerBufferTicks) {
        this.autoClickerBufferTicks = autoClickerBufferTicks;
    }

    public int getAutoClickerViolationLevel() {
        return autoClickerViolationLevel;
    }

    public void setAutoClickerViolationLevel(int autoClickerViolationLevel) {
        this.autoClickerViolationLevel = autoClickerViolationLevel;
    }

    public long getLastAutoClickerDecayTime() {
        return lastAutoClickerDecayTime;
    }

    public void setLastAutoClickerDecayTime(long lastAutoClickerDecayTime) {
        this.lastAutoClickerDecayTime = lastAutoClickerDecayTime;
    }

    public int getHitboxBufferTicks() {
        return hitboxBufferTicks;
    }

    public void setHitboxBufferTicks(int hitboxBufferTicks) {
        this.hitboxBufferTicks = hitboxBufferTicks;
    }

    public int getHitboxViolationLevel() {
        return hitboxViolationLevel;
    }

    public void setHitboxViolationLevel(int hitboxViolationLevel) {
        this.hitboxViolationLevel = hitboxViolationLevel;
    }

    public long getLastHitboxDecayTime() {
        return lastHitboxDecayTime;
    }

    public void setLastHitboxDecayTime(long lastHitboxDecayTime) {
        this.lastHitboxDecayTime = lastHitboxDecayTime;
    }

    public int getSwingBufferTicks() {
        return swingBufferTicks;
    }

    public void setSwingBufferTicks(int swingBufferTicks) {
        this.swingBufferTicks = swingBufferTicks;
    }

    public int getSwingViolationLevel() {
        return swingViolationLevel;
    }

    public void setSwingViolationLevel(int swingViolationLevel) {
        this.swingViolationLevel = swingViolationLevel;
    }

    public long getLastSwingDecayTime() {
        return lastSwingDecayTime;
    }

    public void setLastSwingDecayTime(long lastSwingDecayTime) {
        this.lastSwingDecayTime = lastSwingDecayTime;
    }

    public int getAutoArmorBufferTicks() {
        return autoArmorBufferTicks;
    }

    public void setAutoArmorBufferTicks(int autoArmorBufferTicks) {
        this.autoArmorBufferTicks = autoArmorBufferTicks;
    }

    public int getAutoArmorViolationLevel() {
        return autoArmorViolationLevel;
    }

    public void setAutoArmorViolationLevel(int autoArmorViolationLevel) {
        this.autoArmorViolationLevel = autoArmorViolationLevel;
    }

    public long getLastAutoArmorDecayTime() {
        return lastAutoArmorDecayTime;
    }

    public void setLastAutoArmorDecayTime(long lastAutoArmorDecayTime) {
        this.lastAutoArmorDecayTime = lastAutoArmorDecayTime;
    }
}
