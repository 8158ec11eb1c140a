// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the base of a plugin's main class. The host
// calls init() before onEnable; config.yml lives in the plugin's data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // A plain named logger; Bukkit's PluginLogger prefixes each message with the plugin name.
        this.logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public String getName() { return description.getName(); }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    public PluginDescriptionFile getDescription() { return description; }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // The jar's config.yml is not set as defaults, so keys missing from the data folder's
            // file read as unset, unlike Bukkit.
            config = new FileConfiguration();
            try (InputStreamReader reader = new InputStreamReader(
                    Files.newInputStream(new File(dataFolder, "config.yml").toPath()), StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (IOException e) {
                logger.warning("Cannot read config.yml: " + e.getMessage());
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.warning("Cannot save config.yml: " + e.getMessage());
        }
    }
}
