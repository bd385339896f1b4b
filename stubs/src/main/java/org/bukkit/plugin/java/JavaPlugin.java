/* Stand-in for Bukkit's JavaPlugin: what NovaJoin calls, set up by the stand-in plug-in manager. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private PluginDescriptionFile description;
    private File file;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    // The plug-in manager calls this before onEnable. Logs reach the console behind the plug-in's name.
    public final void initialize(PluginDescriptionFile description, File file) {
        this.description = description;
        this.file = file;
        configFile = new File(file.getParentFile(), description.getName() + "/config.yml");
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                Bukkit.getConsoleSender().sendMessage("[" + getName() + "] " + record.getLevel() + ": " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = new FileConfiguration(configFile.toURI().toString());
    }

    // Copies the config.yml in the plug-in's jar to its data folder, unless one is there already.
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            try (InputStream in = new URL("jar:" + file.toURI() + "!/config.yml").openStream()) {
                configFile.getParentFile().mkdirs();
                Files.copy(in, configFile.toPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
