/*
 * Stand-in for a Bukkit server's host part (no Minecraft server here): it loads the jars in plugins/, then runs
 * console lines: "join NAME [op] [PERMISSION ...]", "quit NAME", "as NAME COMMAND [ARGS]", "stop", or a command.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer {

    private final Set<String> joinedBefore = new HashSet<String>();
    private final PrintStream out;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        Scanner console = new Scanner(System.in);
        while (server.run(console.hasNextLine() ? console.nextLine() : "stop")) {
            // The end of input stops the server too.
        }
        System.exit(0);
    }

    public StandInServer(File folder, final PrintStream out) throws Exception {
        this.out = out;
        Bukkit.players.clear();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.pluginManager = new PluginManager();
        Bukkit.console = new CommandSender() {
            public void sendMessage(String message) {
                out.println(message);
            }

            public boolean hasPermission(String name) {
                return true;
            }
        };
        Bukkit.pluginManager.loadPlugins(new File(folder, "plugins"));
    }

    // Runs one console line on the main thread and waits for it. Gives false once the server has stopped.
    public boolean run(final String line) throws InterruptedException {
        ScheduledExecutorService mainThread = Bukkit.scheduler.mainThread;
        if (mainThread.isShutdown()) {
            return false;
        }
        if (line.trim().equals("stop")) {
            // The tasks already scheduled run before the plug-ins are disabled.
            mainThread.shutdown();
            mainThread.awaitTermination(1, TimeUnit.MINUTES);
            Bukkit.pluginManager.disablePlugins();
            return false;
        }
        try {
            mainThread.submit(new Callable<Object>() {
                public Object call() throws Exception {
                    handle(line.trim().split(" +"));
                    return null;
                }
            }).get();
        } catch (ExecutionException e) {
            out.println("Error: " + e.getCause());
        }
        return true;
    }

    private void handle(String[] words) throws Exception {
        if (words[0].equals("join")) {
            Player player = new OnlinePlayer(words);
            Bukkit.players.put(words[1], player);
            // Bukkit's default join and quit messages are yellow, starting with §e; this stub's
            // messages are plain text.
            call(new PlayerJoinEvent(player, words[1] + " joined the game"));
        } else if (words[0].equals("quit")) {
            call(new PlayerQuitEvent(Bukkit.players.get(words[1]), words[1] + " left the game"));
            Bukkit.players.remove(words[1]);
        } else if (words[0].equals("as")) {
            command(Bukkit.players.get(words[1]), Arrays.copyOfRange(words, 2, words.length));
        } else {
            command(Bukkit.console, words);
        }
    }

    private void call(PlayerEvent event) throws Exception {
        Bukkit.pluginManager.callEvent(event);
        if (event.getMessage() != null) {
            Bukkit.broadcastMessage(event.getMessage());
        }
    }

    private void command(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : Bukkit.pluginManager.getPlugins()) {
            if (plugin.getDescription().get("commands." + words[0]) != null) {
                // This stub ignores onCommand's result and plugin.yml aliases, unlike Bukkit,
                // which honours aliases and sends the command's usage when onCommand returns
                // false.
                plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    // A player has the permissions on its join line, "op" making it an operator. NovaJoin finds spigot() and
    // sendMessage(ChatMessageType, BaseComponent) here by reflection.
    public final class OnlinePlayer implements Player {

        private final String name;
        private final List<String> permissions;
        private final boolean playedBefore;

        OnlinePlayer(String[] words) {
            name = words[1];
            permissions = Arrays.asList(words).subList(2, words.length);
            playedBefore = !joinedBefore.add(name);
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return name;
        }

        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        public boolean hasPermission(String name) {
            // Only the names on the join line count here, "op" included, unlike Bukkit, where an
            // operator also holds every permission whose default is op.
            return permissions.contains(name);
        }

        public boolean isOp() {
            return permissions.contains("op");
        }

        public Location getLocation() {
            return new Location();
        }

        public void sendMessage(String message) {
            print("chat", message);
        }

        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            print("title", title + " | " + subtitle + " | " + fadeIn + " " + stay + " " + fadeOut);
        }

        public void playSound(Location location, Sound sound, float volume, float pitch) {
            print("sound", sound + " " + volume + " " + pitch);
        }

        public OnlinePlayer spigot() {
            return this;
        }

        public void sendMessage(ChatMessageType type, BaseComponent component) {
            print(type.name(), component.toPlainText());
        }

        private void print(String kind, String text) {
            out.println(name + " [" + kind + "] " + text);
        }
    }
}
