/*
 * Runs the built NovaJoin jar end to end. start copies the jar into a fresh temporary server
 * folder, can rewrite the default config.yml first, and boots a StandInServer whose chat, title,
 * sound and log output all land in one buffer. Each test then feeds console lines through run and
 * polls that buffer with await. Every test must call start, because stop in AfterEach sends "stop"
 * to the server. Later configure calls edit the config.yml the plug-in wrote, and they take effect
 * after "novajoin reload".
 */
package it.valmerix.novajoin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NovaJoinPluginTest {

    /**
     * This path and the jar paths resolve against the working directory, so the tests must run
     * from the project root after packaging.
     */
    private static final Path DEFAULT_CONFIG = Paths.get("src/main/resources/config.yml");
    /**
     * The update tests replace every occurrence of this address in config.yml with the servePage
     * address, so the plug-in's checks reach the local page.
     */
    private static final String HANGAR = "https://hangar.papermc.io/";

    @TempDir
    Path folder;

    /**
     * Server and async threads print here while the test thread reads it; ByteArrayOutputStream's
     * write and toString are synchronized.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;
    /**
     * These are volatile because the HTTP handler thread reads status and page while a test
     * changes them between update checks.
     */
    private volatile int status = 200;
    private volatile String page = "<script>v=3.1</script><p id=v1.5>Version 2.0.0";

    // Pairs of strings replace text of the default config.yml, written before the plug-in loads.
    private void start(String... replacements) throws Exception {
        // Creating the data folder first lets configure write config.yml before the plug-in
        // enables; saveDefaultConfig then keeps that file.
        Files.createDirectories(folder.resolve("plugins/NovaJoin"));
        Files.copy(Paths.get("target/novajoin-1.0.0.jar"), folder.resolve("plugins/NovaJoin.jar"));
        if (replacements.length > 0) {
            configure(replacements);
        }
        server = new StandInServer(folder.toFile(), new PrintStream(printed, true, "UTF-8"));
    }

    // Replaces text in plugins/NovaJoin/config.yml, or in the default one when there is none yet.
    private void configure(String... replacements) throws IOException {
        Path file = folder.resolve("plugins/NovaJoin/config.yml");
        // Once the file exists, replacements stack on earlier edits; a search text that is absent
        // leaves the config unchanged, with no error.
        String config = new String(Files.readAllBytes(Files.exists(file) ? file : DEFAULT_CONFIG), "UTF-8");
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(file, config.getBytes("UTF-8"));
    }

    // Serves the update page on this machine and gives its address.
    private String servePage() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The length sent is the char count, which equals the UTF-8 byte count only while
                // page stays ASCII.
                exchange.sendResponseHeaders(status, page.length());
                exchange.getResponseBody().write(page.getBytes("UTF-8"));
                exchange.close();
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            server.run(line);
        }
    }

    private String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    // Asserts that each text is printed, waiting up to ten seconds for delayed and async output.
    private void await(String... texts) throws Exception {
        for (String text : texts) {
            // This polls at most 200 times at 50 ms, so ten seconds per text; output order is not
            // checked.
            for (int i = 0; i < 200 && !printed().contains(text); i++) {
                Thread.sleep(50);
            }
            assertTrue(printed().contains(text), printed());
        }
    }

    @AfterEach
    void stop() throws Exception {
        // If a test already stopped the server, run returns false at once, so this stop then does
        // nothing.
        server.run("stop");
    }

    @Test
    void enableWritesDefaultConfigAndDisableLogs() throws Exception {
        start();
        assertArrayEquals(Files.readAllBytes(DEFAULT_CONFIG), Files.readAllBytes(folder.resolve("plugins/NovaJoin/config.yml")));
        run("stop");
        await("INFO: NovaJoin enabled.", "INFO: NovaJoin disabled.");
    }

    @Test
    void joinAnnouncesFirstAndLaterJoins() throws Exception {
        start();
        run("join Steve");
        await("Steve [chat] \u00A7bWelcome to the server, Steve!");
        // The server remembers names across quits, so the second join has hasPlayedBefore true;
        // 1/20 is one player of the limit of 20.
        run("quit Steve", "join Steve");
        await("Steve joined the server (1/20)");
    }

    @Test
    void silentDisabledOrUnpermittedPlayersGetNoJoinLines() throws Exception {
        // Join lines are immediate and need novajoin.show: Ghost is silent and Steve lacks the
        // permission, so only Alex is greeted.
        start("delay-ticks: 5", "delay-ticks: 0", "require-permission: false", "require-permission: true");
        run("join Ghost novajoin.silent novajoin.show", "join Steve", "join Alex novajoin.show");
        configure("join:\n  enabled: true", "join:\n  enabled: false");
        run("novajoin reload", "join Bob novajoin.show", "novajoin credits");
        await("server, Alex!");
        // (?s) lets .* span lines, so this searches the whole output for a greeting ending in one
        // of these names.
        assertFalse(printed().matches("(?s).*(Ghost|Steve|Bob)!.*"));
    }

    @Test
    void joiningPlayerGetsTitleActionBarAndSoundUnlessUnknown() throws Exception {
        start("enabled: false\n    name", "enabled: true\n    name");
        run("join Steve");
        await("Steve [title] \u00A7bWelcome | \u00A7fSteve | 10 40 10", "Steve [ACTION_BAR] \u00A7bWelcome,",
                "Steve [sound] LEVEL_UP 1.0 1.0");
        configure("LEVEL_UP", "NO_SUCH_SOUND", "debug: false", "debug: true");
        run("novajoin reload", "join Alex");
        await("WARNING: Invalid sound: NO_SUCH_SOUND");
        assertFalse(printed().contains("Alex [sound]"));
    }

    @Test
    void quitAnnouncesAndVanillaMessagesFollowTheSetting() throws Exception {
        start();
        run("join Steve", "quit Steve");
        await("Steve [chat] \u00A77Steve left the server (1/20)");
        assertFalse(printed().matches("(?s).*the game.*"));
        configure("hide-default-message: true", "hide-default-message: false");
        run("novajoin reload", "join Alex", "quit Alex");
        await("Alex joined the game", "Alex left the game");
    }

    @Test
    void helpForNoArgumentHelpAndUnknownSubcommand() throws Exception {
        start();
        run("novajoin", "novajoin help", "novajoin nonsense");
        // Each of the three commands prints help containing "/novajoin reload" once: three
        // occurrences split the output into four pieces.
        assertEquals(4, printed().split("/novajoin reload").length);
    }

    @Test
    void reloadNeedsPermissionAndReadsEditedConfig() throws Exception {
        start();
        configure("Configuration reloaded.", "Settings read again.");
        run("join Alex", "join Steve novajoin.reload", "as Alex novajoin reload", "as Steve novajoin reload");
        await("Alex [chat] \u00A7cYou do not have permission", "Steve [chat] \u00A78[\u00A7bNovaJoin\u00A78] \u00A77Settings read again.");
    }

    @Test
    void infoNeedsAdminAndNamesConsole() throws Exception {
        start();
        run("join Steve", "as Steve novajoin info", "novajoin info");
        await("Steve [chat] \u00A7cYou do not have permission", "\n\u00A7bNovaJoin 1.0.0 \u00A77for Console",
                "PlaceholderAPI: Disabled, update checker: Enabled");
    }

    @Test
    void updateCheckReportsNewerSameAndFailedPages() throws Exception {
        start(HANGAR, servePage());
        run("novajoin updatecheck");
        await("Checking for updates...", "NovaJoin 2.0.0 is available (you run 1.0.0).",
                "WARNING: A new NovaJoin update is available: 2.0.0");
        page = "Version 1.0.0";
        run("novajoin updatecheck");
        await("You are running the latest version.");
        status = 500;
        run("novajoin updatecheck");
        await("The update check failed.");
    }

    @Test
    void adminsAndOpsJoiningHearOfAnUpdate() throws Exception {
        start(HANGAR, servePage());
        await("A new NovaJoin update is available");
        run("join Steve", "join Alex op", "join Bob novajoin.admin");
        // Alex is an operator through the op word and Bob holds novajoin.admin; Steve has neither.
        await("Bob [chat] \u00A7eNovaJoin 2.0.0", "Alex [chat] \u00A7eNovaJoin 2.0.0");
        assertFalse(printed().contains("Steve [chat] \u00A7eNovaJoin"));
    }

    @Test
    void creditsNeedNoPermission() throws Exception {
        start();
        run("join Steve", "as Steve novajoin credits");
        await("Steve [chat] \u00A7bNovaJoin \u00A77by example-author");
    }

    @Test
    void placeholderApiFillsPlayerPlaceholders() throws Exception {
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Paths.get("stubs/target/novajoin-stubs-1.0.0-placeholderapi.jar"), folder.resolve("plugins/PlaceholderAPI.jar"));
        start("server, %player%!", "server, %player_name%!");
        run("join Steve", "novajoin info");
        await("server, Steve!", "PlaceholderAPI: Enabled");
    }
}
