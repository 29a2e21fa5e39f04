/*
 * Runs the plug-in from target/classes inside a Server on its own thread, with a fresh temporary
 * folder as the server's working directory, and drives it only through console lines given to
 * Server.command. Everything the server prints goes into one byte buffer; before each action a
 * helper records mark, the current length of the colour-free text, and await then polls the text
 * after mark until an expected fragment appears or ten seconds pass. Tests read and edit
 * plugins/1tk/players.yml and config.yml directly to check saving and reloading. Update tests also
 * start UpdateSite on a site folder in the same temporary directory, and stopAll stops the server
 * and then the site after every test.
 */
package com.obritia.onetapkill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import stubs.UpdateSite;

/**
 * Runs the plug-in in the stand-in server, and where needed the stand-in update site, driven by
 * console lines.
 */
class OneTapKillPluginTest {

    /**
     * Upper bound both for each await and for joining the main thread on stop.
     */
    private static final long WAIT_MILLIS = 10_000L;
    /**
     * 10 ms between polls, a fifth of the Server's 50 ms tick.
     */
    private static final long POLL_NANOS = 10_000_000L;

    /**
     * JUnit gives each test a new directory, so no plug-in files or served versions leak between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Collects output across restarts within one test; marks index into it instead of clearing it,
     * except for the one reset in startWarnsOnlyWhenTheServedVersionDiffers.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private Thread mainThread;
    private HttpsServer site;
    /**
     * Offset into text(), not into the raw bytes, so it must be taken from text().length(), as
     * start and send do.
     */
    private int mark;

    @AfterEach
    void stopAll() throws InterruptedException {
        // A no-op when no server is running, including when a test has already stopped it.
        stopServer();
        if (site != null) {
            site.stop(0);
        }
    }

    @Test
    void startCreatesFilesAndLoadsSavedPlayers() throws IOException {
        Files.createDirectories(data());
        // One valid UUID and one bad entry: the bad one is warned about and skipped, so the loader
        // counts 1 one-tap player.
        Files.writeString(data().resolve("players.yml"), "enabled-players:\n- " + uuid("Alice") + "\n- bad\n");
        // A config with only one rule: start must keep that value and add the missing defaults, as
        // the check for notify-ops-on-join shows.
        Files.writeString(data().resolve("config.yml"), "rules:\n  survival-can-kill-mobs: false\n");
        assertHas(start(), "Ignoring invalid UUID in players.yml under enabled-players: bad",
                "1tk Status Loader", "One-Tap:   1 player(s)", "Immune:    0 player(s)");
        // The file had no immune list, so an empty one here shows that start wrote players.yml
        // back.
        assertHas(players(), "immune-players: []");
        assertHas(Files.readString(data().resolve("config.yml")), "survival-can-kill-mobs: false", "notify-ops-on-join: true");
    }

    @Test
    void stopSavesBothLists() throws IOException, InterruptedException {
        startWithAliceAndBob();
        send("1tk immune Bob true", "Bob.");
        // With the file gone, anything found after stop can only come from the save done when the
        // plug-in is disabled.
        Files.delete(data().resolve("players.yml"));
        stopServer();
        // Exact equality pins both the order (enabled before immune) and the block-list layout.
        assertEquals("enabled-players:\n- " + uuid("Alice") + "\nimmune-players:\n- " + uuid("Bob") + "\n", players());
    }

    @Test
    void toggleAndImmuneChangeOnePlayerOrEveryOnlinePlayerAndSaveAtOnce() throws IOException {
        startWithAliceAndBob();
        // "immune" right after Alice's entry proves she is the only enabled player.
        assertHas(players(), "enabled-players:\n- " + uuid("Alice") + "\nimmune");
        assertHas(send("1tk toggle alice maybe", "."), "The value must be true or false.");
        assertHas(send("1tk immune Bob yes", "."), "The third argument must be true or false.");
        assertHas(send("1tk toggle Carol true", "."), "That player is not online.");
        assertHas(send("1tk immune Carol true", "."), "That player is not online.");
        // Lower-case bob and upper-case TRUE both work: Server.getPlayerExact ignores case, and so
        // does the plug-in's value parsing.
        assertHas(send("1tk immune bob TRUE", "."), "One-tap immunity enabled for Bob.");
        assertHas(players(), "immune-players:\n- " + uuid("Bob"));
        // "*" reaches only online players, so Alice's saved entry stays once she has left.
        send("quit Alice", "left");
        send("1tk toggle * TRUE", "players.");
        assertHas(players(), uuid("Bob"));
        assertHas(send("1tk toggle * false", "players."), "One-tap kill disabled for all online players.");
        assertHas(send("1tk immune * false", "players."), "One-tap immunity disabled for all online players.");
        assertHas(players(), "enabled-players:\n- " + uuid("Alice") + "\nimmune-players: []");
    }

    @Test
    void reloadTakesEditedFiles() throws IOException {
        startWithAliceAndBob();
        Files.writeString(data().resolve("players.yml"), "immune-players:\n- " + uuid("Alice") + "\n");
        // The enabled key just before notify-ops-on-join is the one whose false value makes status
        // show Disabled for the latest version; players.yml now lists Alice only as immune, hence
        // the counts 0 and 1.
        assertHas(reloadWith("enabled: true\n  notify", "enabled: false\n  notify"), "Configuration and player data reloaded.");
        assertHas(send("1tk status", "Killer"), "Latest Version: Disabled", "One-Tap Players: 0", "Immune Players: 1");
    }

    @Test
    void statusReportsCountsRulesAndAFailedCheck() {
        startWithAliceAndBob();
        // No site was started here, so UpdateChecker's request fails, it logs the warning checked
        // below, and status reports an error.
        assertHas(send("1tk status", "Killer"), "Checking status...", "Latest Version: Error checking", "One-Tap Players: 1",
                "Survival -> Survival Players: enabled", "Creative -> Mobs: disabled", "Show Killer: disabled");
        assertHas(text(), "Could not check for updates at https://www.onetap-updates.example/");
        assertFalse(text().contains("A new version"));
    }

    @Test
    void anythingElseShowsTheUsage() {
        start();
        assertHas(send("1tk toggle Alice", "Usage: /1tk status"), "Usage: /1tk toggle <player|*> <true|false>\n"
                + "[1tk] Usage: /1tk immune <player|*> <true|false>\n[1tk] Usage: /1tk reload\n");
    }

    @Test
    void tabCompletesSubcommandsPlayersAndValues() {
        startWithAliceAndBob();
        // "tab 1tk " ends in a space, so Server.tab splits it with limit -1 into ["1tk", ""], and
        // an empty first argument matches all four subcommands.
        assertHas(send("tab 1tk ", "]"), "[toggle, immune, reload, status]");
        assertHas(send("tab 1tk immune ", "]"), "[*, Alice, Bob]");
        // The prefix F matches false regardless of case.
        assertHas(send("tab 1tk toggle Bob F", "]"), "[false]");
    }

    @Test
    void anEnabledPlayersHitKillsAndOtherHitsDoNormalDamage() {
        startWithAliceAndBob();
        // Alice is enabled, so one hit takes Bob from 20 to 0, and the broadcast death message
        // reaches her too.
        assertHas(hit("Alice", "Bob"), "[to Alice] Bob died", "Bob has 0.0");
        // Bob is not enabled, so his hit does the normal 1 damage: 20 becomes 19.
        assertHas(hit("Bob", "Alice"), "Alice has 19.0");
        send("spawn skeleton", "#1");
        // Alice is already at 19 from Bob's hit, so the skeleton's normal hit leaves her at 18.
        assertHas(hit("skeleton#1", "Alice"), "Alice has 18.0");
        send("1tk immune Bob true", "Bob.");
        // Bob's respawn task was queued before this command, so he is back at 20; immunity wins
        // over one-tap, and the normal hit leaves 19.
        assertHas(hit("Alice", "Bob"), "Bob has 19.0");
        send("1tk immune Bob false", "Bob.");
        // Registered through runTask so that the handler list changes on the main thread, the same
        // thread on which callEvent walks it. Bob stays at 19 below only if the cancelled hit
        // neither kills him nor does the normal 1 damage.
        server.runTask(null, () -> server.registerEvents(new Listener() {
            @EventHandler
            public void cancel(EntityDamageByEntityEvent event) {
                event.setCancelled(true);
            }
        }, null));
        assertHas(hit("Alice", "Bob"), "Bob has 19.0");
    }

    @Test
    void gameModesAndRulesDecideWhomAHitKills() throws IOException {
        startWithAliceAndBob();
        send("spawn zombie", "#1");
        send("spawn zombie", "#2");
        // Alice is in survival, and by default that lets her one-tap a mob.
        assertHas(hit("Alice", "zombie#1"), "zombie#1 died");
        send("gamemode creative Alice", "now");
        // By default a creative player's hit kills neither a survival player nor a mob; both just
        // lose 1.
        assertHas(hit("Alice", "Bob"), "Bob has 19.0");
        assertHas(hit("Alice", "zombie#2"), "zombie#2 has 19.0");
        // Each edit runs its own reload, so the two rules change one after the other.
        reloadWith("creative-can-kill-survival-players: false", "creative-can-kill-survival-players: true");
        reloadWith("creative-can-kill-mobs: false", "creative-can-kill-mobs: true");
        // With both rules flipped, the same creative hit now kills Bob (at 19 from before) and the
        // zombie.
        assertHas(hit("Alice", "Bob"), "Bob has 0.0");
        assertHas(hit("Alice", "zombie#2"), "zombie#2 died");
        // A creative target is never one-tapped.
        send("gamemode creative Bob", "now");
        assertHas(hit("Alice", "Bob"), "Bob has 19.0");
    }

    @Test
    void oneTappedPlayersGetTheConfiguredDeathMessageOnce() throws IOException {
        startWithAliceAndBob();
        reloadWith("show-killer: false", "show-killer: true");
        // The & codes become § codes, which text() strips, so the message is matched below as "Bob
        // fell to Alice (player)".
        reloadWith("'%victim% got one tapped by %killer%'", "'&c%victim% &7fell to %killer% (%victim_type%)'");
        // A repeat death event within two ticks of the kill stays silent.
        AtomicReference<String> repeat = new AtomicReference<>("not fired");
        mark = text().length();
        // The hit and the extra death event are queued as two tasks in that order. Bob's respawn
        // task is added while the hit runs, so it runs after the extra event, and waiting for "Bob
        // respawned" covers both.
        server.command("hit Alice Bob");
        server.runTask(null, () -> {
            PlayerDeathEvent event = new PlayerDeathEvent(Bukkit.getPlayerExact("Bob"), "Bob was slain by Alice");
            server.callEvent(event);
            repeat.set(event.getDeathMessage());
        });
        String kill = await("Bob respawned");
        assertNull(repeat.get());
        // split with -1 gives one more part than there are matches, so 3 matches means the message
        // appeared once each for Alice, for Bob and on the console, as Server.broadcastMessage
        // prints it.
        assertEquals(3, kill.split("Bob fell to Alice \\(player\\)", -1).length - 1, kill);
        // Every one-tap kill is announced; only a repeat event right after a kill stays silent.
        assertHas(send("hit Alice Bob", "respawned"), "[to Bob] Bob fell to Alice (player)");
        // Other deaths keep the server's message.
        server.runTask(null, () -> Bukkit.getPlayerExact("Alice").setHealth(0.0D));
        assertHas(await("Alice respawned"), "[to Bob] Alice died");

        // A message of only spaces produces no broadcast to any player.
        reloadWith("'&c%victim% &7fell to %killer% (%victim_type%)'", "'  '");
        assertFalse(send("hit Alice Bob", "respawned").contains("[to"));
        reloadWith("'  '", "'%victim%'");
        // The enabled key just before show-killer turns the custom death message off, and then no
        // message reaches any player.
        reloadWith("enabled: true\n  show-killer", "enabled: false\n  show-killer");
        assertFalse(send("hit Alice Bob", "respawned").contains("[to"));
    }

    @Test
    void startWarnsOnlyWhenTheServedVersionDiffers() throws Exception {
        serveVersion("9.9.9");
        start();
        // 9.9.9 differs from the plug-in's own version, so start logs the warning; await waits for
        // the warning's last line.
        assertHas(await("Download it at"), "[WARNING] [1tk] A new version of 1tk is available: v9.9.9");
        stopServer();
        // version() reads the enable line from the first run, so it must run before the reset.
        serveVersion(version());
        // Clearing the output keeps the first run's warning out of the check below.
        output.reset();
        start();
        assertHas(send("1tk status", "Killer"), "Latest Version: " + version());
        assertFalse(text().contains("A new version"));
    }

    @Test
    void opsAreToldOfANewVersionOnJoin() throws Exception {
        serveVersion("9.9.9");
        start();
        // Bob is not an op, so he gets no notice.
        send("join Bob", "joined");
        assertHas(send("join Alice op", "[to Alice] [1tk] Download it at"), "[to Alice] [1tk] A new version is available: v9.9.9");
        reloadWith("notify-ops-on-join: true", "notify-ops-on-join: false");
        send("join Carol op", "joined");
        send("1tk status", "Killer");
        // The status command acts as a barrier: tasks run in queue order, so any join notice for
        // Bob or Carol would already be in the output.
        assertFalse(text().contains("[to Bob]") || text().contains("[to Carol]"));
    }

    @Test
    void statusShowsTheServedVersionOrAnErrorForAMissingOrEmptyFile() throws Exception {
        serveVersion("9.9.9");
        start();
        assertHas(send("1tk status", "Killer"), "Latest Version: 9.9.9");
        // Without the file the site answers 404, which UpdateChecker puts into its failure
        // message. Each status command asks the site again.
        Files.delete(dir.resolve("site/versions/1tapkill.txt"));
        assertHas(send("1tk status", "Killer"), "Latest Version: Error checking");
        assertHas(text(), "status 404");
        // The body trims to an empty string, which UpdateChecker treats as a failure.
        serveVersion(" \n");
        assertHas(send("1tk status", "Killer"), "Latest Version: Error checking");
    }

    /** Starts the stand-in server on the plug-in's build output, as its jar. */
    private String start() {
        // Set before the thread starts, so await matches only this run's output and not text left
        // from an earlier run in the same test.
        mark = text().length();
        // The plug-in's data folder is workDir/plugins/<name>, which is why data() resolves
        // plugins/1tk.
        server = new Server(new File("target/classes"), dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        mainThread = new Thread(server::run);
        mainThread.start();
        return await("has been enabled!");
    }

    private void startWithAliceAndBob() {
        start();
        send("join Alice", "joined");
        send("join Bob", "joined");
        // After this, Alice is the only enabled player and Bob is a plain target.
        send("1tk toggle Alice true", "Alice.");
    }

    private void stopServer() throws InterruptedException {
        if (mainThread != null) {
            // stop is queued behind any earlier commands. After the loop ends, Server.run disables
            // the plug-in, which saves players.yml; clearing mainThread makes a second call do
            // nothing.
            server.command("stop");
            mainThread.join(WAIT_MILLIS);
            mainThread = null;
        }
    }

    private void serveVersion(String version) throws Exception {
        Files.createDirectories(dir.resolve("site/versions"));
        // Writes the file before the first start of the site, and can also rewrite it later while
        // the site keeps running.
        Files.writeString(dir.resolve("site/versions/1tapkill.txt"), version);
        // One site per test, reused across restarts and rewrites.
        if (site == null) {
            site = UpdateSite.start(dir.resolve("site"));
        }
    }

    private String hit(String damager, String target) {
        // Server.hit prints "<target> has" last, after any death messages, so the returned text
        // includes them.
        return send("hit " + damager + " " + target, target + " has");
    }

    /** Runs a console line and returns what is printed from then on, once the expected text is. */
    private String send(String line, String expected) {
        // Commands run later on the main thread, so the mark must be set before queuing.
        mark = text().length();
        server.command(line);
        return await(expected);
    }

    private String await(String expected) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!text().substring(mark).contains(expected)) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("No '" + expected + "' in:\n" + text().substring(mark));
            }
            LockSupport.parkNanos(POLL_NANOS);
        }
        return text().substring(mark);
    }

    /** The console output without colour codes. */
    private String text() {
        // Each § and the character after it are removed: "§cBob §7fell" becomes "Bob fell".
        return output.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
    }

    private String version() {
        // The greedy (?s).* in front picks the last enable line; if no such line exists, the whole
        // text comes back unchanged.
        return text().replaceAll("(?s).*1tk v(\\S+) has been enabled!.*", "$1");
    }

    private Path data() {
        return dir.resolve("plugins/1tk");
    }

    private String players() throws IOException {
        return Files.readString(data().resolve("players.yml"));
    }

    /** Edits config.yml on disk and runs /1tk reload. */
    private String reloadWith(String from, String to) throws IOException {
        Path config = data().resolve("config.yml");
        String text = Files.readString(config);
        // Requiring the old text makes a mistyped edit fail here rather than reload an unchanged
        // file. replace changes every occurrence.
        assertHas(text, from);
        Files.writeString(config, text.replace(from, to));
        return send("1tk reload", "reloaded.");
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "No '" + part + "' in:\n" + text);
        }
    }

    private static String uuid(String name) {
        // Builds a Player only to read the UUID it gives that name; tests compare it with what
        // players.yml holds.
        return new Player(name, false).getUniqueId().toString();
    }
}
