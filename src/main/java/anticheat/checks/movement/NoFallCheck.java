package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class NoFallCheck implements Check {
    
    private final PluginConfig config;
    private final int bufferTicks;
    private final double minFallDistance;
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;
    
    public NoFallCheck(PluginConfig config) {
        this.config = config;
        // Settings are read once at construction, so config changes after this point do not reach
        // this check until it is rebuilt.
        this.bufferTicks = config.getInt("checks.movement.no-fall.buffer-ticks", 3);
        this.minFallDistance = config.getDouble("checks.movement.no-fall.min-fall-distance", 3.0);
        this.minTps = config.getInt("checks.movement.no-fall.min-tps", 18);
        this.maxPing = config.getInt("checks.movement.no-fall.max-ping", 300);
        this.decayInterval = config.getInt("checks.movement.no-fall.decay-interval", 300);
        this.decayAmount = config.getInt("checks.movement.no-fall.decay-amount", 1);
    }
    
    @Override
    public String getName() {
        return "NoFallCheck";
    }
    
    @Override
    public CheckCategory getCategory() {
        return CheckCategory.MOVEMENT;
    }
    
    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.no-fall");
    }
    
    @Override
    public int getViolationLevel() {
        return 8;
    }
    
    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        // Verificar si el check está habilitado
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Verificar condiciones de actividad
        double fallDistance = data.getLastFallDistance();
        // Falls below the threshold reset the buffer, so the buffer counts only consecutive
        // qualifying calls.
        if (fallDistance < minFallDistance) {
            data.setNoFallBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // El cliente no dice estar en el suelo - recibe el daño de caída, no verificar
        if (!data.isLastOnGround()) {
            data.setNoFallBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // TPS bajo - excluir
        if (data.getServerTps() < minTps) {
            data.setNoFallBufferTicks(0);
            return Optional.empty();
        }
        
        // Ping alto - excluir
        if (data.getPing() > maxPing) {
            data.setNoFallBufferTicks(0);
            return Optional.empty();
        }
        
        // Exclusiones
        if (isExcluded(data)) {
            data.setNoFallBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Incrementar buffer
        int currentBuffer = data.getNoFallBufferTicks();
        int updatedBuffer = currentBuffer + 1;
        data.setNoFallBufferTicks(updatedBuffer);
        
        // Esperar a que el buffer llegue al umbral
        if (updatedBuffer < bufferTicks) {
            return Optional.empty();
        }
        
        // Calcular violation level basado en persistencia y fall distance
        int violationLevel = calculateViolationLevel(data, updatedBuffer, fallDistance);
        data.setNoFallViolationLevel(violationLevel);
        
        // Crear context map con TODOS los datos relevantes
        Map<String, Object> context = new HashMap<>();
        context.put("fall_distance", fallDistance);
        context.put("buffer_ticks", updatedBuffer);
        context.put("threshold", minFallDistance);
        context.put("ping", data.getPing());
        context.put("tps", data.getServerTps());
        context.put("x", data.getLastLocation().getX());
        context.put("y", data.getLastLocation().getY());
        context.put("z", data.getLastLocation().getZ());
        context.put("has_slow_falling", data.hasSlowFallingEffect());
        context.put("has_levitation", data.hasLevitationEffect());
        context.put("in_water", data.isInWater());
        context.put("on_ground", data.isLastOnGround());
        
        return Optional.of(new CheckViolation(
            getName(),
            getCategory(),
            CheckViolation.Severity.HIGH,
            violationLevel,
            context,
            System.currentTimeMillis()
        ));
    }
    
    private boolean isExcluded(PlayerData data) {
        // Excluir con Slow Falling o Levitation
        if (data.hasSlowFallingEffect() || data.hasLevitationEffect()) {
            return true;
        }
        
        // Excluir en agua o lava
        if (data.isInWater() || data.isInLava()) {
            return true;
        }
        
        // Excluir después de respawn reciente (2000ms)
        long timeSinceRespawn = System.currentTimeMillis() - data.getLastRespawnTime();
        if (timeSinceRespawn < 2000) {
            return true;
        }
        
        // Excluir después de teleport reciente (1000ms)
        long timeSinceTeleport = System.currentTimeMillis() - data.getLastTeleportTime();
        if (timeSinceTeleport < 1000) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Worked example with defaults: buffer 4 and fall 7.0 give 8 + 2 + 8 = 18. Both bonuses are
     * capped and the total is capped at 100. The result never drops below the stored level, so
     * only decay can lower it.
     */
    private int calculateViolationLevel(PlayerData data, int bufferTicks, double fallDistance) {
        // El nivel se acumula con el buffer y la distancia
        int baseLevel = getViolationLevel();
        
        // Agregar puntos por cada 2 ticks de persistencia
        int bufferBonus = Math.min(bufferTicks / 2, 20);
        
        // Agregar puntos basados en la distancia excesiva
        int distanceBonus = (int) Math.min((fallDistance - minFallDistance) * 2, 30);
        
        // Total
        int newLevel = Math.min(baseLevel + bufferBonus + distanceBonus, 100);
        
        // Solo actualizar si es mayor que el actual
        return Math.max(data.getNoFallViolationLevel(), newLevel);
    }
    
    /**
     * Decay is time-based and not per call: at most decayAmount is removed per decayInterval
     * ticks. With defaults that is 1 point per 15000 ms, however often handle runs. The level is
     * floored at 0.
     */
    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastNoFallDecayTime();
        
        // Calcular cuánto tiempo ha pasado desde el último decay
        long timeSinceDecay = now - lastDecay;
        // Convertir ticks a milisegundos (1 tick = 50ms)
        long decayIntervalMs = decayInterval * 50L;
        
        if (timeSinceDecay >= decayIntervalMs) {
            int currentLevel = data.getNoFallViolationLevel();
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setNoFallViolationLevel(newLevel);
            data.setLastNoFallDecayTime(now);
        }
    }
}
