// Stand-in for the Bukkit API's JavaPlugin: the data folder, config.yml, logger and commands the
// stand-in server gives a loaded plug-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the stand-in server before onEnable, as the real plug-in loader does. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = logger;
    }

    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * Returns whatever Logger init was given, while Bukkit's version gives a PluginLogger that
     * prefixes each message with the plug-in's name.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Passes the name straight to the server, while Bukkit's version lowercases it, also tries the
     * plug-in-name-prefixed form, and returns null for a command that another plug-in owns.
     */
    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = defaultConfig()) {
                Files.copy(in, configFile.toPath());
            } catch (IOException ex) {
                logger.severe("Could not save " + configFile + ": " + ex);
            }
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = defaultConfig()) {
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            logger.severe("Could not read the jar's config.yml: " + ex);
        }
        config.setDefaults(defaults);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.severe("Could not save " + configFile + ": " + ex);
        }
    }

    private InputStream defaultConfig() {
        return getClass().getClassLoader().getResourceAsStream("config.yml");
    }
}
