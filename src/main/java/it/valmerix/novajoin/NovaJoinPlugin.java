/*
 * Bukkit plugin that replaces the server's join and quit messages with configured broadcast lines
 * and, on join, can also show a title, an action bar, a sound and an update notice for admins. The
 * join handler defers its work by a configured tick delay, while the quit handler broadcasts at
 * once. Each player-facing text goes through applyBasic for the %player%, %displayname%, %online%
 * and %max% tokens, then PlaceholderAPI when a player is known and it is allowed, then '&' colour
 * codes. An asynchronous update check fetches a web page, pulls out the first version-like number
 * and stores it in two volatile fields that the join path reads later.
 */
package it.valmerix.novajoin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class NovaJoinPlugin extends JavaPlugin implements Listener {

    /**
     * Written by the async update task and read on the main thread when an admin joins; it stays
     * null until a check succeeds, and becomes null again if a fetched page holds no recognisable
     * version.
     */
    private volatile String latestVersion;
    /**
     * Set only after a successful check finds a version whose text differs from the running plugin
     * version, ignoring case; a failed check leaves the previous value in place.
     */
    private volatile boolean updateAvailable;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists yet, so the defaults passed to each
        // getConfig() call below only apply to keys missing from the file.
        saveDefaultConfig();

        Bukkit.getPluginManager().registerEvents(this, this);

        getLogger().info("NovaJoin enabled. Developed by example-author.");

        if (getConfig().getBoolean("update-checker.enabled", true)) {
            // Runs asynchronously, so enabling never waits on the network; with no sender the
            // result only reaches the log.
            checkUpdates(false, null);
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("NovaJoin disabled.");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The vanilla message is hidden before the silent and enabled checks, so a silent player
        // joins with no message at all.
        if (getConfig().getBoolean("join.hide-default-message", true)) {
            event.setJoinMessage(null);
        }

        if (player.hasPermission("novajoin.silent")) {
            return;
        }

        if (!getConfig().getBoolean("join.enabled", true)) {
            return;
        }

        // Only when require-permission is on does the node named by join.permission gate the
        // custom announcement.
        if (getConfig().getBoolean("join.require-permission", false)) {
            if (!player.hasPermission(getConfig().getString("join.permission", "novajoin.show"))) {
                return;
            }
        }

        long delay = getConfig().getLong("join.delay-ticks", 5L);

        // Runs on the main thread after the configured delay; a negative delay is clamped to 0
        // ticks.
        Bukkit.getScheduler().runTaskLater(this, new Runnable() {
            public void run() {
                List<String> lines;

                // With first-join disabled, newcomers get the same join.message lines as returning
                // players.
                if (!player.hasPlayedBefore() && getConfig().getBoolean("join.first-join.enabled", true)) {
                    lines = getConfig().getStringList("join.first-join.message");
                } else {
                    lines = getConfig().getStringList("join.message");
                }

                broadcastLines(lines, player);
                sendTitle(player);
                sendActionBar(player);
                playSound(player);
                // Shows nothing unless an earlier update check already set updateAvailable.
                notifyAdminAboutUpdate(player);
            }
        }, Math.max(0L, delay));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Same order as on join: the vanilla quit message is hidden even for silent players.
        if (getConfig().getBoolean("quit.hide-default-message", true)) {
            event.setQuitMessage(null);
        }

        if (player.hasPermission("novajoin.silent")) {
            return;
        }

        if (!getConfig().getBoolean("quit.enabled", true)) {
            return;
        }

        broadcastLines(getConfig().getStringList("quit.message"), player);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument, "help" or an unknown subcommand all show the help list; returning true
        // everywhere keeps Bukkit from printing the command's usage text.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes subcommand names case-insensitive.
        String sub = args[0].toLowerCase();

        if (sub.equals("reload")) {
            // Reload accepts either node, info requires novajoin.admin, and credits needs no
            // permission.
            if (!sender.hasPermission("novajoin.reload") && !sender.hasPermission("novajoin.admin")) {
                sender.sendMessage(color(getMessage("no-permission")));
                return true;
            }

            reloadConfig();
            sender.sendMessage(color(getPrefix() + getMessage("reload")));
            return true;
        }

        if (sub.equals("info")) {
            if (!sender.hasPermission("novajoin.admin")) {
                sender.sendMessage(color(getMessage("no-permission")));
                return true;
            }

            for (String line : getConfig().getStringList("info-command.lines")) {
                // A console sender passes a null player, so %player% and %displayname% become
                // "Console"; the info-only tokens are replaced after the basic ones.
                sender.sendMessage(color(applyBasic(line, sender instanceof Player ? (Player) sender : null)
                        .replace("%version%", getDescription().getVersion())
                        .replace("%server%", Bukkit.getVersion())
                        .replace("%papi%", isPlaceholderApiEnabled() ? "Enabled" : "Disabled")
                        .replace("%updatechecker%", getConfig().getBoolean("update-checker.enabled", true) ? "Enabled" : "Disabled")));
            }

            return true;
        }

        if (sub.equals("updatecheck")) {
            if (!sender.hasPermission("novajoin.updatecheck") && !sender.hasPermission("novajoin.admin")) {
                sender.sendMessage(color(getMessage("no-permission")));
                return true;
            }

            sender.sendMessage(color(getPrefix() + getMessage("update-check-started")));
            // The "started" message goes out first; the result is sent later from the async task.
            checkUpdates(true, sender);
            return true;
        }

        if (sub.equals("credits")) {
            for (String line : getConfig().getStringList("messages.credits")) {
                sender.sendMessage(color(line));
            }
            return true;
        }

        sendHelp(sender);
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color("&8&m--------------------------------"));
        sender.sendMessage(color("&bNovaJoin &7commands"));
        sender.sendMessage(color("&f/novajoin reload &7- Reload configuration"));
        sender.sendMessage(color("&f/novajoin info &7- Show plugin info"));
        sender.sendMessage(color("&f/novajoin updatecheck &7- Check for updates"));
        sender.sendMessage(color("&f/novajoin credits &7- Show credits"));
        sender.sendMessage(color("&8&m--------------------------------"));
    }

    /**
     * Each configured line becomes its own broadcast, so an empty list sends nothing.
     */
    private void broadcastLines(List<String> lines, Player player) {
        for (String line : lines) {
            Bukkit.broadcastMessage(color(applyPlaceholders(line, player)));
        }
    }

    private void sendTitle(Player player) {
        if (!getConfig().getBoolean("join.title.enabled", true)) {
            return;
        }

        String title = color(applyPlaceholders(getConfig().getString("join.title.title", "&bWelcome"), player));
        String subtitle = color(applyPlaceholders(getConfig().getString("join.title.subtitle", "&f%player%"), player));

        // Timings are in ticks; at 20 ticks per second the defaults mean a half-second fade in, a
        // two-second stay and a half-second fade out.
        int fadeIn = getConfig().getInt("join.title.fade-in", 10);
        int stay = getConfig().getInt("join.title.stay", 40);
        int fadeOut = getConfig().getInt("join.title.fade-out", 10);

        // Prefer the overload with timings; fall back to the older two-argument one.
        try {
            Player.class.getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class)
                    .invoke(player, title, subtitle, fadeIn, stay, fadeOut);
        } catch (Throwable e) {
            // If the five-argument overload is missing or throws, the two-argument one is tried,
            // and a failure there is dropped without any log.
            try {
                Player.class.getMethod("sendTitle", String.class, String.class)
                        .invoke(player, title, subtitle);
            } catch (Throwable ignored) {
            }
        }
    }

    private void sendActionBar(Player player) {
        if (!getConfig().getBoolean("join.actionbar.enabled", true)) {
            return;
        }

        String text = color(applyPlaceholders(getConfig().getString("join.actionbar.text", "&bWelcome, &f%player%&b!"), player));

        // The Bungee chat API is reached by reflection so servers without it still work.
        try {
            Class<?> chatMessageType = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Class<?> textComponent = Class.forName("net.md_5.bungee.api.chat.TextComponent");

            // Looks up the ACTION_BAR constant on the enum found at runtime, wraps the already
            // coloured text in a TextComponent and sends both through player.spigot().sendMessage;
            // any missing class or method ends in the silent catch.
            Object actionBar = Enum.valueOf(chatMessageType.asSubclass(Enum.class), "ACTION_BAR");
            Object component = textComponent.getConstructor(String.class).newInstance(text);

            Object spigot = player.getClass().getMethod("spigot").invoke(player);
            spigot.getClass()
                    .getMethod("sendMessage", chatMessageType, Class.forName("net.md_5.bungee.api.chat.BaseComponent"))
                    .invoke(spigot, actionBar, component);
        } catch (Throwable ignored) {
        }
    }

    private void playSound(Player player) {
        if (!getConfig().getBoolean("join.sound.enabled", false)) {
            return;
        }

        // The name must match a Sound constant exactly, such as "LEVEL_UP"; valueOf throws for an
        // unknown name, which is logged only when settings.debug is on.
        String name = getConfig().getString("join.sound.name", "LEVEL_UP");

        try {
            Sound sound = Sound.valueOf(name);
            // Volume and pitch are read as doubles and narrowed to float.
            player.playSound(
                    player.getLocation(),
                    sound,
                    (float) getConfig().getDouble("join.sound.volume", 1.0),
                    (float) getConfig().getDouble("join.sound.pitch", 1.0)
            );
        } catch (Throwable ignored) {
            if (getConfig().getBoolean("settings.debug", false)) {
                getLogger().warning("Invalid sound: " + name);
            }
        }
    }

    private void notifyAdminAboutUpdate(Player player) {
        if (!updateAvailable) {
            return;
        }

        if (!getConfig().getBoolean("update-checker.notify-admins-on-join", true)) {
            return;
        }

        // Operators get the notice even without the novajoin.admin node.
        if (!player.hasPermission("novajoin.admin") && !player.isOp()) {
            return;
        }

        sendUpdateMessage(player, latestVersion);
    }

    private void checkUpdates(final boolean manual, final CommandSender sender) {
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            public void run() {
                // The page is fetched off the main thread, so a slow response never stalls server
                // ticks.
                String url = getConfig().getString("update-checker.hangar-url", "https://hangar.papermc.io/example-author/NovaJoin");

                try {
                    String html = readUrl(url);
                    String found = findVersion(html);

                    // Stored even when null, so a page without a recognisable version clears the
                    // previous result.
                    latestVersion = found;

                    // Versions are compared only as text, not by order: current "1.2.0" against a
                    // found "1.2" still counts as an update.
                    if (found != null && !found.equalsIgnoreCase(getDescription().getVersion())) {
                        updateAvailable = true;

                        getLogger().warning("A new NovaJoin update is available: "
                                + found + " (current: " + getDescription().getVersion() + ")");

                        if (manual && sender != null) {
                            sendUpdateMessage(sender, found);
                        }
                    } else {
                        updateAvailable = false;

                        if (manual && sender != null) {
                            sender.sendMessage(color(getPrefix() + getMessage("no-update")));
                        }
                    }
                } catch (Exception ex) {
                    // Bad URLs, timeouts and read errors all end here; updateAvailable and
                    // latestVersion keep their previous values.
                    if (manual && sender != null) {
                        sender.sendMessage(color(getPrefix() + getMessage("update-failed")));
                    }

                    if (getConfig().getBoolean("settings.debug", false)) {
                        getLogger().warning("Update check failed: " + ex.getMessage());
                    }
                }
            }
        });
    }

    private void sendUpdateMessage(CommandSender sender, String found) {
        // %url% points at the same configured page that the checker reads.
        String url = getConfig().getString("update-checker.hangar-url", "https://hangar.papermc.io/example-author/NovaJoin");

        for (String line : getConfig().getStringList("messages.update-available")) {
            // These lines get only colour codes and the three update tokens, not player
            // placeholders.
            sender.sendMessage(color(line
                    .replace("%current%", getDescription().getVersion())
                    .replace("%latest%", found == null ? "unknown" : found)
                    .replace("%url%", url)));
        }
    }

    private String readUrl(String urlString) throws Exception {
        URL url = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading each time out after 5000 ms, which bounds how long the async task
        // can hang.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "NovaJoin UpdateChecker");

        // An error status makes getInputStream throw, and that exception reaches the catch in
        // checkUpdates.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            StringBuilder builder = new StringBuilder();
            String line;

            // Lines are rejoined with '\n', which the version pattern treats as an ordinary
            // non-digit.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            return builder.toString();
        }
    }

    private String findVersion(String html) {
        if (html == null) {
            return null;
        }

        // First dotted number shortly after "version" or "v" in the page's visible text.
        Matcher matcher = Pattern.compile("(?i)(?:version|v)(?:[^0-9]{0,30})([0-9]+\\.[0-9]+(?:\\.[0-9]+)*)")
                .matcher(html.replaceAll("(?is)<(script|style).*?</\\1>|<[^>]*>", " "));

        // Trace: "<h1>NovaJoin v2.3.1</h1>" becomes " NovaJoin v2.3.1 ", and the match starts at
        // the "v" inside "Nova", skips "aJoin v" as up to 30 non-digits, then captures "2.3.1".
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    private String applyPlaceholders(String text, Player player) {
        String result = applyBasic(text, player);

        // PlaceholderAPI runs only with a real player, the setting on and the plugin present; any
        // throwable leaves the basic-replaced text unchanged.
        if (player != null && getConfig().getBoolean("settings.use-placeholderapi", true) && isPlaceholderApiEnabled()) {
            try {
                result = PlaceholderAPI.setPlaceholders(player, result);
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    private String applyBasic(String text, Player player) {
        // A missing config string becomes an empty line rather than a null passed down to color.
        if (text == null) {
            return "";
        }

        String result = text;

        if (player != null) {
            result = result
                    .replace("%player%", player.getName())
                    .replace("%displayname%", player.getDisplayName());
        } else {
            result = result
                    .replace("%player%", "Console")
                    .replace("%displayname%", "Console");
        }

        // Online and max counts are read at call time, so a delayed join broadcast counts the
        // players online when it runs.
        result = result
                .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()));

        return result;
    }

    private boolean isPlaceholderApiEnabled() {
        // Checks only that a plugin with that name is loaded, not whether it is enabled.
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    private String getPrefix() {
        return getConfig().getString("messages.prefix", "&8[&bNovaJoin&8] &7");
    }

    private String getMessage(String key) {
        // A missing message key yields "", so the sender sees just the prefix or an empty line.
        return getConfig().getString("messages." + key, "");
    }

    private String color(String text) {
        // Null becomes "", and '&' before a valid colour or format code is turned into Minecraft's
        // section-sign code.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
