package anticheat.checks.movement;

import anticheat.checks.Check;
import anticheat.checks.CheckCategory;
import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Detecta movimiento vertical anormal mientras se colocan bloques.
 * El calculo evalua la velocidad vertical medida, ticks consecutivos y compensacion simple por TPS.
 */
public class ScaffoldCheck implements Check {
    
    private final PluginConfig config;
    private final int bufferTicks;
    private final double maxVerticalSpeed;
    private final int minTps;
    private final int maxPing;
    private final int decayInterval;
    private final int decayAmount;
    
    public ScaffoldCheck(PluginConfig config) {
        this.config = config;
        // Settings are read once at construction, like the other movement checks.
        this.bufferTicks = config.getInt("checks.movement.scaffold.buffer-ticks", 10);
        this.maxVerticalSpeed = config.getDouble("checks.movement.scaffold.max-vertical-speed", 2.0);
        this.minTps = config.getInt("checks.movement.scaffold.min-tps", 18);
        this.maxPing = config.getInt("checks.movement.scaffold.max-ping", 300);
        this.decayInterval = config.getInt("checks.movement.scaffold.decay-interval", 300);
        this.decayAmount = config.getInt("checks.movement.scaffold.decay-amount", 1);
    }
    
    @Override
    public String getName() {
        return "ScaffoldCheck";
    }
    
    @Override
    public CheckCategory getCategory() {
        return CheckCategory.MOVEMENT;
    }
    
    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("movement.scaffold");
    }
    
    @Override
    public int getViolationLevel() {
        return 9;
    }
    
    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        // Verificar si el check está habilitado
        if (!isEnabled()) {
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Verificar si el jugador está colocando bloques
        if (!data.isPlacingBlockAbove()) {
            data.setScaffoldBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // TPS bajo - excluir
        if (data.getServerTps() < minTps) {
            data.setScaffoldBufferTicks(0);
            return Optional.empty();
        }
        
        // Ping alto - excluir
        if (data.getPing() > maxPing) {
            data.setScaffoldBufferTicks(0);
            return Optional.empty();
        }
        
        // Verificar si el jugador está en una condición excluida
        if (isExcluded(data)) {
            data.setScaffoldBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
        
        // Obtener velocidad vertical de la última medición
        double verticalSpeed = data.getLastMeasuredVerticalSpeedBps();
        
        // Compensar por el TPS del servidor (velocidad esperada)
        double tps = Math.min(20.0, Math.max(1.0, data.getServerTps()));
        double tpsCompensation = 20.0 / tps; // Ratio de compensación
        double effectiveMax = maxVerticalSpeed * tpsCompensation;
        
        // Verificar si la velocidad vertical excede el umbral
        // The buffer only grows while the speed stays over the limit. Any call at or under the
        // limit resets it to 0, so bufferTicks consecutive excesses are needed.
        int updatedBuffer = data.getScaffoldBufferTicks();
        
        if (verticalSpeed > effectiveMax) {
            updatedBuffer++;
            data.setScaffoldBufferTicks(updatedBuffer);
            
            // Esperar a que el buffer llegue al umbral
            if (updatedBuffer < bufferTicks) {
                return Optional.empty();
            }
            
            // Calcular violation level basado en persistencia y velocidad excedida
            int violationLevel = calculateViolationLevel(data, updatedBuffer, verticalSpeed, effectiveMax);
            data.setScaffoldViolationLevel(violationLevel);
            
            // Crear context map con TODOS los datos relevantes
            Map<String, Object> context = new HashMap<>();
            context.put("vertical_speed_bps", verticalSpeed);
            context.put("threshold", effectiveMax);
            context.put("buffer_ticks", updatedBuffer);
            context.put("ping", data.getPing());
            context.put("tps", tps);
            context.put("tps_compensation", tpsCompensation);
            context.put("x", data.getLastLocation().getX());
            context.put("y", data.getLastLocation().getY());
            context.put("z", data.getLastLocation().getZ());
            context.put("on_ladder", data.isOnLadder());
            context.put("on_water", data.isOnWater());
            context.put("has_scaffold_effect", data.hasScaffoldEffect());
            
            return Optional.of(new CheckViolation(
                getName(),
                getCategory(),
                CheckViolation.Severity.HIGH,
                violationLevel,
                context,
                System.currentTimeMillis()
            ));
        } else {
            // La velocidad está en límites normales, resetear buffer
            data.setScaffoldBufferTicks(0);
            decayViolationLevel(data);
            return Optional.empty();
        }
    }
    
    private boolean isExcluded(PlayerData data) {
        // Excluir en escalera (es el comportamiento normal)
        if (data.isOnLadder()) {
            return true;
        }
        
        // Excluir en agua
        if (data.isOnWater() || data.isInWater()) {
            return true;
        }
        
        // Excluir con efecto Scaffold activo
        if (data.hasScaffoldEffect()) {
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
     * Worked example: buffer 10 and speed 2.5 against 2.0 give 9 + 3 + 10 = 22. The speedBonus
     * cast truncates, and the result never drops below the stored level.
     */
    private int calculateViolationLevel(PlayerData data, int bufferTicks, double verticalSpeed, double threshold) {
        // El nivel se acumula con el buffer y la velocidad excedida
        int baseLevel = getViolationLevel();
        
        // Agregar puntos por cada 3 ticks de persistencia
        int bufferBonus = Math.min(bufferTicks / 3, 20);
        
        // Agregar puntos basados en la velocidad excedida
        double speedRatio = verticalSpeed / threshold;
        int speedBonus = (int) Math.min((speedRatio - 1.0) * 40, 30);
        
        // Total
        int newLevel = Math.min(baseLevel + bufferBonus + speedBonus, 100);
        
        // Solo actualizar si es mayor que el actual
        return Math.max(data.getScaffoldViolationLevel(), newLevel);
    }
    
    /**
     * At most decayAmount is removed per decayInterval * 50 ms, with a floor of 0.
     */
    private void decayViolationLevel(PlayerData data) {
        long now = System.currentTimeMillis();
        long lastDecay = data.getLastScaffoldDecayTime();
        
        // Calcular cuánto tiempo ha pasado desde el último decay
        long timeSinceDecay = now - lastDecay;
        // Convertir ticks a milisegundos (1 tick = 50ms)
        long decayIntervalMs = decayInterval * 50L;
        
        if (timeSinceDecay >= decayIntervalMs) {
            int currentLevel = data.getScaffoldViolationLevel();
            int newLevel = Math.max(0, currentLevel - decayAmount);
            data.setScaffoldViolationLevel(newLevel);
            data.setLastScaffoldDecayTime(now);
        }
    }
}
