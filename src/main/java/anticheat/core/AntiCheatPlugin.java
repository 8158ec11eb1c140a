/*
 * Wires the anticheat together in onEnable in a fixed order. Config comes first, then the staff
 * registry that Messages reads its language from, then per-player data. Next come the ApiClient
 * and OfflineBuffer, linked to each other, and finally the event listeners, which share one
 * CorrelationEngine and one BehavioralProfiler. Scheduler timers feed the cloud and reset the
 * per-window counters in each PlayerData. The public helpers ask the registry or config on every
 * call, so a new policy or a toggled check takes effect without a restart.
 */
package anticheat.core;

import anticheat.api.ApiClient;
import anticheat.api.OfflineBuffer;
import anticheat.checks.combat.AutoClickerCheck;
import anticheat.checks.combat.CombatListener;
import anticheat.checks.combat.HitboxCheck;
import anticheat.checks.combat.KillAuraCheck;
import anticheat.checks.combat.ReachCheck;
import anticheat.checks.combat.SwingCheck;
import anticheat.checks.inventory.AutoArmorCheck;
import anticheat.checks.inventory.InventoryListener;
import anticheat.checks.movement.AdvancedScaffoldCheck;
import anticheat.checks.movement.AntiFlyCheck;
import anticheat.checks.movement.AntiSpeedCheck;
import anticheat.checks.movement.BlockBreakListener;
import anticheat.checks.movement.JesusCheck;
import anticheat.checks.movement.MovementListener;
import anticheat.checks.movement.MovementSimulationCheck;
import anticheat.checks.movement.NoFallCheck;
import anticheat.checks.movement.ScaffoldCheck;
import anticheat.checks.movement.XRayCheck;
import anticheat.checks.network.NetworkListener;
import anticheat.config.Messages;
import anticheat.config.PluginConfig;
import anticheat.gui.AntiCheatGui;
import anticheat.player.LivePlayerTelemetry;
import anticheat.player.MovementSimulationSample;
import anticheat.player.PlayerData;
import anticheat.player.PlayerDataManager;
import anticheat.player.PlayerLifecycleListener;
import anticheat.staff.StaffAccessRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The plugin's main class: builds every part on enable and joins them, runs the cloud timers, and
 * answers the staff GUI command. Staff, exemptions, GUI language and rare ores all come from the
 * dashboard policy held by StaffAccessRegistry.
 */
public class AntiCheatPlugin extends JavaPlugin {

    /**
     * Periods in server ticks; at the nominal 20 ticks per second these are 10 s, 5 s, 30 s, 5 s
     * and 1 s.
     */
    private static final long STAFF_POLICY_PERIOD_TICKS = 200L;
    private static final long PUNISHMENT_POLL_PERIOD_TICKS = 100L;
    private static final long HEARTBEAT_PERIOD_TICKS = 600L;
    private static final long LIVE_SNAPSHOT_PERIOD_TICKS = 100L;
    private static final long NETWORK_UPDATE_PERIOD_TICKS = 20L;

    private PluginConfig pluginConfig;
    private StaffAccessRegistry staffRegistry;
    private Messages messages;
    private PlayerDataManager dataManager;
    private OfflineBuffer offlineBuffer;
    private ApiClient apiClient;
    private NetworkListener networkListener;
    private AntiCheatGui gui;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so an edited file is kept and
        // every read below has a file to go to.
        saveDefaultConfig();
        pluginConfig = new PluginConfig(this);
        // gui.language, or "it" when unset, is handed to the registry; Messages reads its language
        // back through the registry, so the registry has to exist first.
        staffRegistry = new StaffAccessRegistry(this, pluginConfig.getString("gui.language", "it"));
        messages = new Messages(staffRegistry);
        dataManager = new PlayerDataManager();

        offlineBuffer = new OfflineBuffer(this);
        apiClient = new ApiClient(this, pluginConfig);
        // The client and the buffer each need the other, so both setters run before any listener
        // or timer can send.
        apiClient.setOfflineBuffer(offlineBuffer);
        offlineBuffer.setApiClient(apiClient);
        // A method reference rather than a snapshot of the policy, so each exemption test sees
        // whatever the registry holds at that moment.
        apiClient.setViolationExemption(staffRegistry::isExempt);

        // One engine is shared by the combat, movement, inventory and network listeners so that
        // flags from different categories can be matched; the block-break listener does not get
        // it.
        CorrelationEngine correlationEngine = new CorrelationEngine(dataManager, pluginConfig);
        BehavioralProfiler behavioralProfiler = new BehavioralProfiler();
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new PlayerLifecycleListener(dataManager, apiClient, pluginConfig), this);
        pluginManager.registerEvents(new CombatListener(this, dataManager, apiClient, correlationEngine, behavioralProfiler,
                new ReachCheck(pluginConfig), new KillAuraCheck(pluginConfig), new AutoClickerCheck(pluginConfig),
                new HitboxCheck(pluginConfig), new SwingCheck(pluginConfig)), this);
        pluginManager.registerEvents(new MovementListener(this, pluginConfig, dataManager, apiClient, correlationEngine,
                behavioralProfiler, new AntiFlyCheck(pluginConfig), new AntiSpeedCheck(pluginConfig),
                new MovementSimulationCheck(pluginConfig), new JesusCheck(pluginConfig), new NoFallCheck(pluginConfig),
                new ScaffoldCheck(pluginConfig), new AdvancedScaffoldCheck(pluginConfig)), this);
        pluginManager.registerEvents(new BlockBreakListener(this, dataManager, new XRayCheck(pluginConfig), apiClient), this);
        pluginManager.registerEvents(new InventoryListener(this, dataManager, apiClient, correlationEngine,
                new AutoArmorCheck(pluginConfig)), this);
        gui = new AntiCheatGui(this);
        pluginManager.registerEvents(gui, this);
        // Not registered for events here; the one-second timer below drives it and onDisable stops
        // it.
        networkListener = new NetworkListener(dataManager, pluginConfig, this, apiClient, correlationEngine);

        // Every timer runs on the server thread, the only one that touches PlayerData; the ApiClient
        // calls start their requests and return at once. The staff policy is fetched at once.
        BukkitScheduler scheduler = getServer().getScheduler();
        scheduler.runTaskTimer(this, () -> apiClient.fetchStaffPolicy(staffRegistry::replace), 0L, STAFF_POLICY_PERIOD_TICKS);
        scheduler.runTaskTimer(this, apiClient::fetchAndExecutePunishments, PUNISHMENT_POLL_PERIOD_TICKS, PUNISHMENT_POLL_PERIOD_TICKS);
        // First heartbeat one second after enable, then every 30 s at the nominal rate.
        scheduler.runTaskTimer(this, this::sendHeartbeat, 20L, HEARTBEAT_PERIOD_TICKS);
        scheduler.runTaskTimer(this, this::sendLivePlayersSnapshot, LIVE_SNAPSHOT_PERIOD_TICKS, LIVE_SNAPSHOT_PERIOD_TICKS);
        scheduler.runTaskTimer(this, networkListener::updatePlayerData, NETWORK_UPDATE_PERIOD_TICKS, NETWORK_UPDATE_PERIOD_TICKS);
        // AutoArmorCheck's windows: armor changes in the current tick and in the current second.
        scheduler.runTaskTimer(this, () -> dataManager.all().forEach(data -> data.setArmorChangesPerTick(0)), 1L, 1L);
        // Both windows count ticks, not wall time, so under lag a "second" lasts longer than 1 s.
        scheduler.runTaskTimer(this, () -> dataManager.all().forEach(data -> data.setArmorChangesPerSecond(0)), 20L, 20L);
    }

    /**
     * The ApiClient persists its queued violations into the offline buffer, so the buffer closes last.
     */
    @Override
    public void onDisable() {
        // A field is still null if onEnable stopped before creating it, so disabling after a
        // failed start does not throw here.
        if (networkListener != null) networkListener.shutdown();
        if (apiClient != null) apiClient.shutdown();
        if (offlineBuffer != null) offlineBuffer.shutdown();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Anyone but an authorized player, the console included, gets the denial text in the
        // current GUI language.
        if (sender instanceof Player player && canManageGui(player)) {
            gui.openMainMenu(player);
        } else {
            sender.sendMessage(Component.text(messages.text("command.denied"), NamedTextColor.RED));
        }
        // Returning true in every case keeps Bukkit from printing the command's usage line.
        return true;
    }

    public boolean isCloudConfigured() {
        // Both defaults are empty, so an untouched config with no URL or key reports false.
        return !pluginConfig.apiBaseUrl().isBlank() && !pluginConfig.apiKey().isBlank();
    }

    public int getSyncedGuiStaffCount() {
        return staffRegistry.size();
    }

    public boolean isCheckEnabled(String path) {
        return pluginConfig.isCheckEnabled(path);
    }

    /**
     * Flips checks.&lt;path&gt;.enabled and saves config.yml; checks read it live, so this applies at once.
     */
    public boolean toggleCheckEnabled(String path) {
        // Reads the current state first: an absent key counts as enabled, so the first toggle
        // writes false.
        boolean enabled = !isCheckEnabled(path);
        getConfig().set("checks." + path + ".enabled", enabled);
        saveConfig();
        return enabled;
    }

    public boolean canManageGui(Player player) {
        // Same registry test as isDashboardStaff, so GUI access and dashboard staff status always
        // agree.
        return staffRegistry.isAuthorized(player.getUniqueId());
    }

    public Messages messages() {
        return messages;
    }

    public boolean isPlayerExemptFromCheck(Player player, String checkName) {
        return isPlayerExemptFromCheck(player.getUniqueId(), checkName);
    }

    public boolean isPlayerExemptFromCheck(UUID playerUuid, String checkName) {
        return staffRegistry.isExempt(playerUuid, checkName);
    }

    public boolean isMonitoredRareOre(Material material) {
        // Matched by the material's enum constant name against the names in the current policy.
        return staffRegistry.monitoredRareOreNames().contains(material.name());
    }

    public boolean isDashboardStaff(UUID playerUuid) {
        return staffRegistry.isAuthorized(playerUuid);
    }

    private double currentTps() {
        // getTPS()[0] is the one-minute average, which can read slightly above 20; the cap keeps
        // the reported value at or below the nominal rate.
        return Math.min(20.0, getServer().getTPS()[0]);
    }

    private void sendHeartbeat() {
        apiClient.sendHeartbeat(getServer().getName(), getServer().getMinecraftVersion(),
                getDescription().getVersion(), currentTps(), getServer().getOnlinePlayers().size());
    }

    private void sendLivePlayersSnapshot() {
        List<LivePlayerTelemetry> players = new ArrayList<>();
        for (Player player : getServer().getOnlinePlayers()) {
            // A player who is online but has no entry yet is left out of this snapshot instead of
            // being given one.
            PlayerData data = dataManager.get(player.getUniqueId());
            if (data == null) {
                continue;
            }
            // While the last judged move is exempt, which includes the empty sample before any
            // move was judged, both excess values go out as null.
            MovementSimulationSample simulation = data.getLastMovementSimulation();
            players.add(new LivePlayerTelemetry(player.getUniqueId(), player.getName(), player.getPing(),
                    data.clicksInLastSecond(), data.getLastMeasuredSpeedBps(), currentTps(),
                    measured(data.getLastReachDistance()), measured(data.getLastMeasuredPacketRate()),
                    measured(data.getLastMeasuredMovementPacketRate()),
                    simulation.exempt() ? null : simulation.horizontalExcess(),
                    simulation.exempt() ? null : simulation.verticalExcess(),
                    data.getClientBrand()));
        }
        // Sent even when no player was added.
        apiClient.sendLivePlayersSnapshot(players);
    }

    /**
     * Zero means nothing was measured yet, which the snapshot leaves out.
     */
    private static Double measured(double value) {
        // Negative values are dropped the same way; for example 0.0 and -1.0 become null while 3.2
        // stays 3.2.
        return value > 0 ? value : null;
    }
}
