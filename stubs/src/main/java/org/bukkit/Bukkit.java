/* Stand-in for Bukkit's static entry point (no Minecraft server here): the stand-in server's state. */
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static final Map<String, Player> players = new LinkedHashMap<String, Player>();
    static PluginManager pluginManager;
    static BukkitScheduler scheduler;
    static CommandSender console;

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static CommandSender getConsoleSender() {
        return console;
    }

    public static String getVersion() {
        return "stand-in server 1.0.0";
    }

    public static Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * This stub always gives 20, unlike Bukkit, which gives the server's configured player limit.
     */
    public static int getMaxPlayers() {
        return 20;
    }

    public static void broadcastMessage(String message) {
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }
}
