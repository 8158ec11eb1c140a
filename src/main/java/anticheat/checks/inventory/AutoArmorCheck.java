package anticheat.checks.inventory;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Map;
import java.util.Optional;

/**
 * Detects auto-armor hacks by monitoring inventory transaction frequency.
 * Tracks armor changes per tick and per second to identify suspiciously fast
 * equipment swapping. Uses buffer ticks to reduce false positives.
 */
public class AutoArmorCheck implements Check {
    
    private final PluginConfig config;
    private final int bufferTicks;
    private final int maxArmorChangesPerTick;
    private final int maxArmorChangesPerSecond;
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;

    /**
     * Initializes the auto-armor check with configuration-defined thresholds.
     * Buffer ticks help smooth out normal armor change patterns.
     * 
     * @param config Plugin configuration containing check parameters and limits
     */
    public AutoArmorCheck(PluginConfig config) {
        this.config = config;
        // Every threshold is read once here, so config changes only take effect when a new
        // instance is built. Defaults: 3 buffer ticks, 1 change per tick, 4 per second.
        this.bufferTicks = config.getInt("checks.inventory.auto-armor.buffer-ticks", 3);
        this.maxArmorChangesPerTick = config.getInt("checks.inventory.auto-armor.max-changes-per-tick", 1);
        this.maxArmorChangesPerSecond = config.getInt("checks.inventory.auto-armor.max-changes-per-second", 4);
        this.minTps = config.getInt("checks.inventory.auto-armor.min-tps", 18);
        this.maxPing = config.getInt("checks.inventory.auto-armor.max-ping", 300);
        this.decayInterval = config.getInt("checks.inventory.auto-armor.decay-interval", 300);
        this.decayAmount = config.getInt("checks.inventory.auto-armor.decay-amount", 1);
    }

    /**
     * Returns the check name identifier.
     * 
     * @return The string "AutoArmorCheck"
     */
    @Override
    public String getName() {
        return "AutoArmorCheck";
    }

    /**
     * Returns the check category.
     * 
     * @return CheckCategory.INTERACTION
     */
    @Override
    public CheckCategory getCategory() {
        return CheckCategory.INTERACTION;
    }

    /**
     * Checks if this check is enabled in the configuration.
     * 
     * @return true if the auto-armor check is enabled
     */
    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("inventory.auto-armor");
    }

    /**
     * Returns the base violation level for auto-armor.
     * 
     * @return The base violation level (10)
     */
    @Override
    public int getViolationLevel() {
        return 10;
    }

    /**
     * Evaluates if the player is auto-armoring by checking armor change frequency.
     * Uses buffer ticks to smooth normal armor changes and prevent false positives.
     * 
     * @param data The player data to check
     * @return Optional containing a violation if auto-armor is suspected, empty otherwise
     */
    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }

        // These counters are owned by PlayerData and are never reset here. Whatever resets them
        // per tick and per second decides what the windows mean.
        int armorChangesPerSecond = data.getArmorChangesPerSecond();
        int armorChangesPerTick = data.getArmorChangesPerTick();
        
        // A player with no armor activity starts the next burst from an empty buffer, and the
        // stored level may decay.
        if (armorChangesPerTick == 0 && armorChangesPerSecond == 0) {
            data.setAutoArmorBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Low TPS and high ping clear the buffer but skip decay, so the stored level is held
        // unchanged while conditions are poor.
        if (data.getServerTps() < minTps) {
            data.setAutoArmorBufferTicks(0);
            return Optional.empty();
        }
        if (data.getPing() > maxPing) {
            data.setAutoArmorBufferTicks(0);
            return Optional.empty();
        }

        // isExcluded repeats the TPS and ping tests, so here it only adds the respawn and teleport
        // grace windows, and those paths do decay.
        if (isExcluded(data)) {
            data.setAutoArmorBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }

        int updatedBuffer = data.getAutoArmorBufferTicks();
        
        // Either limit is enough. With the defaults, two changes in one tick or five in one second
        // counts as suspicious.
        boolean suspicious = armorChangesPerTick > maxArmorChangesPerTick ||
                           armorChangesPerSecond > maxArmorChangesPerSecond;
        
        if (suspicious) {
            updatedBuffer++;
            data.setAutoArmorBufferTicks(updatedBuffer);
            
            // The first bufferTicks - 1 suspicious calls in a row return nothing. With the default
            // of 3, the third call is the first to report.
            if (updatedBuffer < bufferTicks) {
                return Optional.empty();
            }
            
            int violationLevel = calculateViolationLevel(data, updatedBuffer, armorChangesPerTick, armorChangesPerSecond);
            // The level is stored before returning, so calculateViolationLevel's floor of the
            // previous level makes the reported level never drop while violations continue.
            data.setAutoArmorViolationLevel(violationLevel);
            
            return Optional.of(new CheckViolation(
                getName(),
                getCategory(),
                CheckViolation.Severity.MEDIUM,
                violationLevel,
                Map.of(
                    "changes_per_tick", armorChangesPerTick,
                    "changes_per_second", armorChangesPerSecond,
                    "buffer_ticks", updatedBuffer,
                    "max_per_tick", maxArmorChangesPerTick,
                    "max_per_second", maxArmorChangesPerSecond,
                    "ping", data.getPing(),
                    "tps", data.getServerTps(),
                    "x", data.getLastLocation().getX(),
                    "y", data.getLastLocation().getY(),
                    "z", data.getLastLocation().getZ()
                ),
                System.currentTimeMillis()
            ));
        }
        
        // Any non-suspicious call resets the streak. Suspicious calls must be consecutive to reach
        // bufferTicks.
        data.setAutoArmorBufferTicks(0);
        decayViolationLevel(data);
        return Optional.empty();
    }

    /**
     * Checks if the player qualifies for exemption from auto-armor detection.
     * 
     * @param data The player data to evaluate for exclusion criteria
     * @return true if the player is excluded from detection
     */
    private boolean isExcluded(PlayerData data) {
        if (data.getServerTps() < minTps) {
            return true;
        }
        
        if (data.getPing() > maxPing) {
            return true;
        }
        
        long timeSinceRespawn = System.currentTimeMillis() - data.getLastRespawnTime();
        // 2000 ms after respawn and 1000 ms after teleport are grace periods measured in
        // wall-clock time, not ticks.
        if (timeSinceRespawn < 2000) {
            return true;
        }
        
        long timeSinceTeleport = System.currentTimeMillis() - data.getLastTeleportTime();
        if (timeSinceTeleport < 1000) {
            return true;
        }
        
        return false;
    }

    /**
     * Calculates the violation level based on armor change patterns.
     * 
     * @param data The player data
     * @param bufferTicks Current buffer tick count
     * @param changesPerTick Changes per tick
     * @param changesPerSecond Changes per second
     * @return The calculated violation level (capped at 100)
     */
    private int calculateViolationLevel(PlayerData data, int bufferTicks, int changesPerTick, int changesPerSecond) {
        int baseLevel = getViolationLevel();
        // The buffer bonus is capped at 20. Example with defaults: buffer 3, 3 per tick, 6 per
        // second gives 10 + 1 + 20 + 10 = 41.
        int bufferBonus = Math.min(bufferTicks / 2, 20);
        int tickBonus = Math.max(0, changesPerTick - maxArmorChangesPerTick) * 10;
        int secondBonus = Math.max(0, changesPerSecond - maxArmorChangesPerSecond) * 5;
        
        // The result is capped at 100 but floored at the previously stored level, so a smaller
        // burst never lowers an existing level.
        return Math.max(data.getAutoArmorViolationLevel(), Math.min(baseLevel + bufferBonus + tickBonus + secondBonus, 100));
    }

    /**
     * Decays the violation level over time if the player is not actively violating.
     * 
     * @param data The player data
     */
    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastAutoArmorDecayTime();
        
        // decayInterval is in ticks, converted at 50 ms per tick. The default 300 gives 15 s
        // between each step of decayAmount.
        if (now - lastDecay >= (decayInterval * 50L)) {
            int currentLevel = data.getAutoArmorViolationLevel();
            // Decay never takes the level below zero.
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setAutoArmorViolationLevel(newLevel);
            data.setLastAutoArmorDecayTime(now);
        }
    }
}
