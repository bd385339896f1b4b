/* Stand-in for Bukkit's PluginDescriptionFile: a plug-in's plugin.yml. */
package org.bukkit.plugin;

import org.bukkit.configuration.file.FileConfiguration;

public final class PluginDescriptionFile extends FileConfiguration {

    public PluginDescriptionFile(String url) {
        super(url);
    }

    /**
     * A missing name gives null here, while Bukkit rejects such a plugin.yml when loading it.
     */
    public String getName() {
        return getString("name", null);
    }

    public String getVersion() {
        return getString("version", null);
    }
}
