package anticheat.core;

import anticheat.checks.CheckViolation;
import anticheat.player.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds behavioral profiles for each player to detect anomalies.
 * Uses statistical analysis to identify deviations from normal player behavior.
 * 
 * Profiles include:
 * - Mouse/rotation movement patterns
 * - CPS (clicks per second) distribution
 * - Movement speed patterns
 */
public class BehavioralProfiler {
    
    /**
     * Keyed by player UUID and shared across callers, so entries are created atomically via
     * computeIfAbsent and must be dropped with clearProfile or they persist.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    private static final int PROFILE_WINDOW_SECONDS = 300; // 5 minutes
    private static final double ANOMALY_THRESHOLD = 2.5; // Standard deviations
    
    /**
     * Updates the profile with new player data.
     */
    public void updateProfile(UUID playerUuid, PlayerData data) {
        // The sample is recorded unconditionally, so the current reading also becomes part of the
        // baseline it is later compared against.
        PlayerProfile profile = profiles.computeIfAbsent(playerUuid, k -> new PlayerProfile());
        profile.recordSample(data);
    }
    
    /**
     * Gets the anomaly score for current player behavior.
     * Higher score = more anomalous = more likely to be cheating.
     * 
     * @return Anomaly score (0.0 = normal, >2.5 = highly anomalous)
     */
    public double getAnomalyScore(UUID playerUuid, PlayerData data) {
        PlayerProfile profile = profiles.get(playerUuid);
        // Below 10 samples the mean and deviation are too unstable to score, so behavior is
        // treated as normal.
        if (profile == null || profile.getSampleCount() < 10) {
            return 0.0; // Not enough data
        }
        
        // Check various anomaly metrics
        double speedScore = zScore(data.getLastMeasuredSpeedBps(),
                profile.getAvgSpeed(),
                profile.getStdDevSpeed());
        
        double rotationScore = zScore(data.getLastRotationChangeDegrees(),
                profile.getAvgRotation(),
                profile.getStdDevRotation());
        
        // Each z-score is an absolute distance, so unusually low values count the same as
        // unusually high ones.
        double clickScore = zScore(data.clicksInLastSecond(),
                profile.getAvgClicks(),
                profile.getStdDevClicks());
        
        // Combine scores (weighted average)
        double anomalyScore = (speedScore * 0.4) + (rotationScore * 0.3) + (clickScore * 0.3);
        
        // The weights 0.4, 0.3 and 0.3 sum to 1, so three metrics each 3 deviations out give a
        // score of 3.0. Because every z-score is non-negative the max only guards the floor at
        // zero.
        return Math.max(0, anomalyScore);
    }
    
    /**
     * Checks if player's behavior is anomalous enough to adjust violation weights.
     * 
     * @param playerUuid Player
     * @param violation Current violation
     * @param data Player data
     * @return true if violation should be weighted differently
     */
    public boolean isAnomalous(UUID playerUuid, CheckViolation violation, PlayerData data) {
        PlayerProfile profile = profiles.get(playerUuid);
        if (profile == null || profile.getSampleCount() < 10) {
            return false; // Not enough data
        }
        
        // Check if this violation is common for the player
        double historicalRate = profile.getViolationRate(violation.checkName());
        
        // If anomaly score is high BUT historical violations are low, it could be real cheating
        double anomalyScore = getAnomalyScore(playerUuid, data);
        
        // Both conditions must hold. With a score of 3.0 but this check making up 20% of past
        // violations, the result is false; a first-time check with rate 0.0 passes.
        return anomalyScore >= ANOMALY_THRESHOLD && historicalRate < 0.1; // <10% historical rate
    }
    
    /**
     * Records that a violation occurred for this player.
     */
    public void recordViolation(UUID playerUuid, String checkName) {
        // Violations can be recorded before any sample exists; that profile still reports zero
        // samples until updateProfile runs.
        PlayerProfile profile = profiles.computeIfAbsent(playerUuid, ignored -> new PlayerProfile());
        profile.recordViolation(checkName);
    }
    
    /**
     * Calculates Z-score for statistical anomaly detection.
     * Z-score = |value - mean| / stddev
     */
    private double zScore(double value, double mean, double stdDev) {
        // A zero deviation means every sample was identical; returning 0 avoids dividing by zero,
        // so any departure from a constant baseline scores as normal.
        if (stdDev == 0) return 0.0;
        return Math.abs((value - mean) / stdDev);
    }
    
    /**
     * Clears profile for a player.
     */
    public void clearProfile(UUID playerUuid) {
        profiles.remove(playerUuid);
    }
    
    /**
     * Individual player profile for behavioral analysis.
     */
    private static class PlayerProfile {
        
        private double sumSpeed = 0.0;
        private double sumSpeedSq = 0.0;
        private double sumRotation = 0.0;
        private double sumRotationSq = 0.0;
        private double sumClicks = 0.0;
        private double sumClicksSq = 0.0;
        
        private int sampleCount = 0;
        private final Map<String, Integer> violationCounts = new ConcurrentHashMap<>();
        
        /**
         * Synchronized so the sums and sampleCount move together; the getters take the same lock,
         * so they never see a sample half-applied.
         */
        public synchronized void recordSample(PlayerData data) {
            sumSpeed += data.getLastMeasuredSpeedBps();
            sumSpeedSq += data.getLastMeasuredSpeedBps() * data.getLastMeasuredSpeedBps();
            
            sumRotation += data.getLastRotationChangeDegrees();
            sumRotationSq += data.getLastRotationChangeDegrees() * data.getLastRotationChangeDegrees();
            
            sumClicks += data.clicksInLastSecond();
            sumClicksSq += (data.clicksInLastSecond() * data.clicksInLastSecond());
            
            sampleCount++;
        }
        
        public synchronized void recordViolation(String checkName) {
            violationCounts.merge(checkName, 1, Integer::sum);
        }
        
        public synchronized int getSampleCount() {
            return sampleCount;
        }
        
        public synchronized double getAvgSpeed() {
            return sampleCount == 0 ? 0 : sumSpeed / sampleCount;
        }
        
        public synchronized double getStdDevSpeed() {
            // Variance is computed as E[x²] − (E[x])². Rounding can push it slightly negative, so
            // it is floored at 0 before sqrt. Example: speeds 4 and 6 give 26 − 25 = 1, so the
            // deviation is 1.0.
            return sampleCount == 0 ? 0 : Math.sqrt(Math.max(0, 
                (sumSpeedSq / sampleCount) - (getAvgSpeed() * getAvgSpeed())));
        }
        
        public synchronized double getAvgRotation() {
            return sampleCount == 0 ? 0 : sumRotation / sampleCount;
        }
        
        public synchronized double getStdDevRotation() {
            return sampleCount == 0 ? 0 : Math.sqrt(Math.max(0,
                (sumRotationSq / sampleCount) - (getAvgRotation() * getAvgRotation())));
        }
        
        public synchronized double getAvgClicks() {
            return sampleCount == 0 ? 0 : sumClicks / sampleCount;
        }
        
        public synchronized double getStdDevClicks() {
            return sampleCount == 0 ? 0 : Math.sqrt(Math.max(0,
                (sumClicksSq / sampleCount) - (getAvgClicks() * getAvgClicks())));
        }
        
        public double getViolationRate(String checkName) {
            // The rate is this check's share of all recorded violations for the player. With 3 of
            // 10, it is 0.3.
            int total = violationCounts.values().stream().mapToInt(Integer::intValue).sum();
            if (total == 0) return 0.0;
            
            return violationCounts.getOrDefault(checkName, 0) / (double) total;
        }
    }
}
