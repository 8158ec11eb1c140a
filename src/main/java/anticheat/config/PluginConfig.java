/*
 * Typed getters over config.yml, each returning the given default when the path is absent. The
 * named accessors fix the path and default for the cloud connection and for which player metrics
 * are sent. Nothing is cached here, so a GUI toggle that writes and saves the config is seen by
 * the next read.
 */
package anticheat.config;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the plugin's config.yml. Every read goes to the loaded file, so a value changed in it (a
 * check toggled from the GUI) applies at once.
 */
public class PluginConfig {

    private final JavaPlugin plugin;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public int getInt(String path, int defaultValue) {
        return plugin.getConfig().getInt(path, defaultValue);
    }

    public double getDouble(String path, double defaultValue) {
        return plugin.getConfig().getDouble(path, defaultValue);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return plugin.getConfig().getBoolean(path, defaultValue);
    }

    public String getString(String path, String defaultValue) {
        return plugin.getConfig().getString(path, defaultValue);
    }

    /**
     * A check is on unless checks.&lt;path&gt;.enabled says false.
     */
    public boolean isCheckEnabled(String path) {
        // For a path such as combat.reach the key read is checks.combat.reach.enabled, and a
        // config without that key leaves the check on.
        return getBoolean("checks." + path + ".enabled", true);
    }

    public String apiBaseUrl() {
        // Defaults to empty, as the key does; AntiCheatPlugin.isCloudConfigured treats a blank
        // value as no cloud.
        return getString("api.base-url", "");
    }

    public String apiKey() {
        return getString("api.key", "");
    }

    public int requestTimeoutSeconds() {
        // Ten seconds unless the config sets another value.
        return getInt("api.timeout-seconds", 10);
    }

    /**
     * Every player-metrics switch defaults to true, so a config without that section sends all of
     * them.
     */
    public boolean sendPlayerMetricsOnJoin() {
        return getBoolean("player-metrics.send-on-join", true);
    }

    public boolean includePing() {
        return getBoolean("player-metrics.include-ping", true);
    }

    public boolean includeFps() {
        return getBoolean("player-metrics.include-fps", true);
    }

    public boolean includeCps() {
        return getBoolean("player-metrics.include-cps", true);
    }

    public boolean includeReach() {
        return getBoolean("player-metrics.include-reach", true);
    }

    public boolean includeBrand() {
        return getBoolean("player-metrics.include-brand", true);
    }

    public boolean includeVersion() {
        return getBoolean("player-metrics.include-version", true);
    }
}
