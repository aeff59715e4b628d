package selvarel.us.therewards.tests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.server.ReleaseStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selvarel.us.therewards.tests.AdminCommandsTest.stored;

/**
 * Addons (the test's own addon jar, built from src/test/resources/addon), placeholders, the
 * API and its events, the update check against the release stand-in, metrics and debug lines on one server; the
 * new-day notice on two more, whose time zone puts midnight 45 s after their start; two addons whose names overlap on
 * a fourth.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntegrationsTest {
    private static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * Countdown 600 s means that right after a claim the waiting name reads 9m and some seconds.
     * Slot 11 is the slot the tests click in /rewards.
     */
    private static final String GIFT = "name: gift\ncountdown: 600\nrequiredSlots: -1\nslot: '11'\npage: 1\n"
            + "actionsOnClaim: ['[minimessage] gift claimed']\n"
            + "available: {material: CHEST, amount: 1, display_name: 'Gift %therewards_player_times_claimed_reward_gift%'}\n"
            + "incountdown: {material: MINECART, amount: 1, display_name: 'Wait %therewards_player_cooldown_reward_gift%'}\n";

    @TempDir
    static Path dir;
    static HttpServer release;
    static StandInServer server;
    static StandInServer newDay;
    static StandInServer newDayCancelled;

    @BeforeAll
    static void start() throws Exception {
        release = ReleaseStandIn.start(0, "2.0.0", "Fixes things");
        Path classes = dir.resolve("classes"), addon = Path.of("src/test/resources/addon");
        // The paths are relative to the tests module's working folder.
        String cp = "../plugin/target/TheRewards.jar" + File.pathSeparator + "../stubs/server/target/standin-server.jar";
        // A return of 0 means the compile succeeded. The null arguments leave the compiler on the
        // standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", cp,
                addon.resolve("demo/DemoAddon.java").toString()));
        // Packed before the yml files are copied in, so this jar has only classes and is rejected
        // as not an addon.
        jar(classes, dir.resolve("NotAddon.jar"));
        Files.copy(addon.resolve("addon.yml"), classes.resolve("addon.yml"));
        Files.copy(addon.resolve("demo.yml"), classes.resolve("demo.yml"));
        jar(classes, dir.resolve("Demo.jar"));

        // Only a turns metrics on. b and c switch update_checker from true to false instead.
        Path a = data(dir.resolve("a"), "metrics: false", "metrics: true");
        Files.copy(dir.resolve("NotAddon.jar"), a.resolve("addons/NotAddon.jar"));
        Files.createDirectories(a.resolve("rewards"));
        Files.writeString(a.resolve("rewards/gift.yml"), GIFT);
        // A second reward in slot 13 that needs demo.vip. Player3 shows it unavailable, and the
        // opped Player1 counts 2 ready rewards while Player2 counts 1.
        Files.writeString(a.resolve("rewards/vip.yml"), GIFT.replace("gift", "vip").replace("'11'", "'13'")
                + "require_permission: {enabled: true, permission: demo.vip}\n");
        server = StandInServer.start(dir.resolve("a"), "-Dtherewards.release.url=http://127.0.0.1:" + release.getAddress().getPort() + "/");

        // Midnight in this offset comes 45 s from now: after the day checker starts, before its check a minute later.
        int offset = Math.floorMod(-45 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay(), 86400);
        // Offsets must lie within ±18 h (64800 s), so a larger value is moved back one day. For
        // example, 80000 becomes -6400, the same clock time.
        String zone = ZoneOffset.ofTotalSeconds(offset > 64800 ? offset - 86400 : offset).getId();
        // Find and replace pairs for data: new-day notice on, the computed zone, update check off.
        String[] day = {"notify_on_new_day: false", "notify_on_new_day: true", "timezone: ''", "timezone: '" + zone + "'",
                "update_checker: true", "update_checker: false"};
        data(dir.resolve("b"), day);
        Path c = data(dir.resolve("c"), day);
        Files.createDirectories(c.resolve("addons/Demo"));
        // Written before c starts, so Demo cancels NewDayEvent on c from the outset.
        Files.writeString(c.resolve("addons/Demo/demo.yml"), "file-version: 1\ncancel: [NewDayEvent]\n");
        newDay = StandInServer.start(dir.resolve("b"));
        newDayCancelled = StandInServer.start(dir.resolve("c"));
        // Player1 joins so a player is online to receive the notice.
        newDay.send("join Player1");
        newDayCancelled.send("join Player1");
    }

    /** plugins/TheRewards of a server folder with the addon and config.yml (debug on, then the given replacements). */
    static Path data(Path server, String... replace) throws Exception {
        Path data = Files.createDirectories(server.resolve("plugins/TheRewards/addons")).getParent();
        Files.copy(dir.resolve("Demo.jar"), data.resolve("addons/Demo.jar"));
        // Replacements are literal and hit every occurrence. A text that is not found leaves
        // config unchanged.
        String config = Files.readString(Path.of("../src/main/resources/config.yml")).replace("debug: false", "debug: true");
        for (int i = 0; i < replace.length; i += 2) {
            config = config.replace(replace[i], replace[i + 1]);
        }
        Files.writeString(data.resolve("config.yml"), config);
        return data;
    }

    static void jar(Path from, Path to) throws Exception {
        // The classes folder is reused by the last test, which changes its yml files and packs it
        // again.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(to)); Stream<Path> files = Files.walk(from)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative, with '/' as the separator whatever the file system
                // uses.
                jar.putNextEntry(new JarEntry(from.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
    }

    @AfterAll
    static void stop() {
        // Null servers are skipped, so a failed start does not hide its own error behind another.
        // d is closed by its own try.
        Stream.of(server, newDay, newDayCancelled).filter(Objects::nonNull).forEach(StandInServer::close);
        release.stop(0);
    }

    /** The values of %therewards_<id>% for the ids joined with ;. */
    static String papi(String player, String ids) {
        // The leading "=" marks the reply line. For ids "a;b", the command sends
        // "=%therewards_a%;%therewards_b%", and the values come back joined by ";".
        server.send("papi parse " + player + " =" + Stream.of(ids.split(";")).map(id -> "%therewards_" + id + "%").collect(Collectors.joining(";")));
        String line = server.await("]: =", WAIT);
        // Adds 4 to skip "]: =" and return only the values.
        return line.substring(line.indexOf("]: =") + 4);
    }

    static void as(String player, String... lines) {
        Stream.of(lines).forEach(line -> server.send("as " + player + " " + line));
    }

    /**
     * Counts over all output since the start, earlier tests included.
     */
    static long count(StandInServer server, String text) {
        return server.output().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    @Order(1)
    void updateCheckTellsTheConsoleAndPermittedPlayers() {
        server.await("[TheRewards] An update for TheRewards (2.0.0) is available at:", WAIT);
        server.send("op Player1");
        server.send("join Player1");
        server.await("[Player1]  A newer version of TheRewards is available. download it from:  [SPIGOT] » [BUILTBYBIT] » [POLYMART]", WAIT);
        server.await("[Player1] » Fixes things", WAIT);
        server.await("[Player1] You have 2 reward(s) ready to claim!", WAIT);
        server.send("join Player2");
        server.await("[Player2] You have 1 reward(s) ready to claim!", WAIT);
        // One notice in total shows Player2, who was not opped, did not get it.
        assertEquals(1, count(server, "A newer version"));
    }

    @Test
    @Order(2)
    void metricsStartBStats() {
        assertEquals(1, count(server, "[TheRewards] Thanks for enabling Metrics!"));
        // Enabling metrics also creates the bStats config file in the server's plugins folder.
        assertTrue(Files.isRegularFile(dir.resolve("a/plugins/bStats/config.yml")));
    }

    @Test
    @Order(3)
    void addonsLoadWithTheirListenerCommandTaskConfigAndData() {
        assertEquals(1, count(server, "[TheRewards] Omitting NotAddon.jar - Not an addon (does not contain addon.yml)"));
        assertEquals(1, count(server, "[TheRewards] Addon Demo - successfully loaded"));
        // The addon's repeating task has run at least twice.
        server.await("[Demo] task 2", WAIT);
        assertTrue(Files.isRegularFile(dir.resolve("a/plugins/TheRewards/addons/Demo/demo.yml")));
        as("Player2", "/therewards demo set v1");
        server.await("[Player2] demo saved", WAIT);
        as("Player2", "/therewards demo gui");
        server.await("[Player2] open: Demo menu", WAIT);
        as("Player2", "/therewards demo get");
        server.await("[Player2] demo data v1", WAIT);
        // The addon's own subcommand is offered by tab completion.
        server.send("tab Player2 /therewards d");
        assertEquals("[tab] demo", server.await("[tab] ", WAIT));
    }

    @Test
    @Order(4)
    void eventsReachListenersAndCancellingStopsWhatTheyGuard() throws Exception {
        as("Player2", "/therewards demo api gift");
        // The API calls for the existing gift answer true three times; the unknown nope later
        // answers false three times.
        server.await("[Player2] api true true true", WAIT);
        // Cancelled: no reward and no streak day claimed, the lost streak kept and no reminder.
        cancel("PlayerClaimRewardsEvent, PlayerClaimStreakEvent, LostStreakEvent, ReminderReceiveEvent");
        server.send("therewards addons reload Demo");
        // The addon reload rereads demo.yml, so the new cancel list applies.
        server.await("[Demo] cancels [PlayerClaimRewardsEvent", WAIT);
        claim("/rewards", 11, "[Demo] PlayerClaimRewardsEvent cancelled");
        claim("/streak", 20, "[Demo] PlayerClaimStreakEvent cancelled");
        server.send("therewards set streak Player2 4");
        server.await("Set streak of Player2 to 4.", WAIT);
        // The reply comes before the set's own save: the age below must not be overwritten by it.
        stored("jdbc:sqlite:" + dir.resolve("a/plugins/TheRewards/test.db"), "Player2", "\"streak\":4,");
        // The aged claim makes the rejoin count as a lost streak and send a reminder, and both
        // events are cancelled here.
        rejoinAged();
        server.await("[Demo] LostStreakEvent cancelled", WAIT);
        server.await("[Demo] ReminderReceiveEvent cancelled", WAIT);
        // "0;4": the gift was never claimed, and the streak set to 4 was kept.
        assertEquals("0;4", papi("Player2", "player_times_claimed_reward_gift;player_current_streak"));
        assertEquals(0, count(server, "[Player2] You lost your streak") + count(server, "[Player2] You claimed"));
        // The one reminder line comes from Player2's first join in the first test.
        assertEquals(1, count(server, "[Player2] You have"));

        // An empty list stops all cancelling, and reloadall applies it.
        cancel("");
        server.send("therewards addons reloadall");
        server.await("[Demo] cancels []", WAIT);
        claim("/rewards", 11, "[Demo] PlayerClaimRewardsEvent seen");
        server.await("[Player2] gift claimed", WAIT); // the claim's actions come after its save
        claim("/streak", 23, "[Demo] PlayerClaimStreakEvent seen");
        server.await("[Player2] You claimed the reward of day 4!", WAIT);
        as("Player2", "/therewards demo api nope");
        server.await("[Player2] api false false false", WAIT);
        rejoinAged();
        server.await("[Demo] LostStreakEvent seen", WAIT);
        // This time the loss goes through, and the placeholders show current 1 and best 5.
        server.await("[Player2] You lost your streak of 5 day(s)!", WAIT);
        assertEquals("1;1;5", papi("Player2", "player_times_claimed_reward_gift;player_current_streak;player_max_streak"));
    }

    static void cancel(String events) throws Exception {
        Files.writeString(dir.resolve("a/plugins/TheRewards/addons/Demo/demo.yml"), "file-version: 1\ncancel: [" + events + "]\n");
    }

    /** Player2 opens the menu, clicks the slot and closes the menu, once the line is seen. */
    static void claim(String menu, int slot, String seen) {
        as("Player2", menu);
        server.send("click Player2 " + slot);
        server.await(seen, WAIT);
        server.send("close Player2");
    }

    /** Player2's last streak claim moved three days back, then quit and join again. */
    static void rejoinAged() {
        as("Player2", "/therewards demo age");
        server.await("[Player2] demo aged", WAIT);
        server.send("quit Player2");
        server.send("join Player2");
    }

    @Test
    @Order(5)
    void placeholdersFollowTheStoredData() {
        // Fifteen ids; the unknown nope yields Error.
        String ids = "player_cooldown_reward_gift;player_times_claimed_reward_gift;player_is_onetime_reward_gift;"
                + "player_available_reward_gift;player_available_reward_vip;player_available_rewards;player_max_streak;"
                + "player_current_streak;player_cooldown_streak;player_available_streak;player_playtime_claimable_available;"
                + "player_playtime_remaining;player_playtime_claimed_count;player_playtime_claimable_count;nope";
        server.send("join Player3");
        server.await("[Player3] You have 1 reward(s) ready to claim!", WAIT);
        // A new Player3: nothing claimed, gift available, vip not, streak 1, the first playtime
        // goal 10m away.
        assertEquals("0;0;false;true;false;1;1;1;0;true;false;10m;0;0;Error", papi("Player3", ids));
        as("Player3", "/rewards");
        server.send("click Player3 11");
        server.await("[Player3] gift claimed", WAIT);
        as("Player3", "/rewards");
        server.send("show Player3");
        // A regex because the seconds left vary; the 600 s countdown shows 9m and some seconds.
        server.await(Pattern.compile("^\\[Player3] slot 11: MINECART x1 \"Wait 9m \\d+s\"$"), WAIT);
        as("Player3", "/streak");
        server.send("click Player3 20");
        server.await("[Player3] You claimed the reward of day 1!", WAIT);
        server.send("therewards set playtime Player3 35");
        server.await("Set the playtime of Player3 to 35 minutes.", WAIT);
        // With 35 minutes, the 10 and 30 goals are both claimable, so the count is 2 and the
        // remaining time is 0.
        assertEquals("true;2;0", papi("Player3", "player_playtime_claimable_available;player_playtime_claimable_count;player_playtime_remaining"));
        as("Player3", "/playtime");
        server.send("click Player3 20");
        server.send("click Player3 21");
        server.await("[Player3] You claimed the reward for 30m of playtime!", WAIT);
        String values = papi("Player3", ids);
        // After both claims, 2 goals are claimed and the next is 25m away; the streak cooldown is
        // some time value.
        assertTrue(values.matches("9m \\d+s;1;false;false;false;0;2;2;(\\d+[hms] ?)+;false;false;25m;2;0;Error"), values);
    }

    @Test
    @Order(6)
    void addonsCommandListsLoadsReloadsAndDisables() throws Exception {
        server.send("therewards addons list");
        server.await("- Demo", WAIT);
        server.send("therewards addons disable Demo");
        server.await("Disabled the addon Demo.", WAIT);
        as("Player2", "/therewards demo get");
        server.await("[Player2] Unknown subcommand.", WAIT);
        // Only lines after this index are checked, so task lines printed before the disable do not
        // count.
        int from = server.output().size();
        Thread.sleep(2500); // longer than the task's period
        assertEquals(0, server.output().subList(from, server.output().size()).stream().filter(line -> line.contains("[Demo] task")).count());
        // Loading by file name checks addon.yml again, so NotAddon.jar is still refused.
        server.send("therewards addons load NotAddon.jar");
        server.await("Omitting NotAddon.jar", WAIT);
        server.send("therewards addons load Demo.jar");
        server.await("Loaded the addon Demo.jar.", WAIT);
        // The task count starts at 1 again, and "v1" shows the saved data outlived the disable.
        server.await("[Demo] task 1", WAIT);
        as("Player2", "/therewards demo get");
        server.await("[Player2] demo data v1", WAIT);
        server.send("therewards addons disableall");
        server.await("Disabled every addon.", WAIT);
        server.send("therewards addons list");
        server.await("No addons are loaded.", WAIT);
    }

    @Test
    @Order(7)
    void newDayNoticeComesAtMidnightInTheTimeZone() throws Exception {
        // Up to 150 s, since the check runs about a minute after start and midnight comes 45 s in.
        newDay.await("[Demo] NewDayEvent seen", Duration.ofSeconds(150));
        newDay.await("[Player1] A new day has begun! Claim your streak reward with /streak.", WAIT);
        newDayCancelled.await("[Demo] NewDayEvent cancelled", WAIT);
        newDayCancelled.send("therewards addons list");
        newDayCancelled.await("- Demo", WAIT);
        // On c, the cancelled event stops the notice, while the addon stays loaded.
        assertEquals(0, count(newDayCancelled, "A new day"));
        Path config = dir.resolve("b/plugins/TheRewards/config.yml");
        // With use_exact_delay on, the daychecker reload must not restart the checker and stops it
        // instead.
        Files.writeString(config, Files.readString(config).replace("use_exact_delay: false", "use_exact_delay: true"));
        newDay.send("therewards reload daychecker");
        newDay.await("use_exact_delay está activado, DayChecker no se reiniciará", WAIT);
        newDay.await("[DayChecker-DEBUG] DayChecker detenido", WAIT);
    }

    @Test
    @Order(8)
    void debugLinesFollowTheSetting() throws Exception {
        assertTrue(count(server, "[Debug] ") > 10);
        Path config = dir.resolve("a/plugins/TheRewards/config.yml");
        Files.writeString(config, Files.readString(config).replace("debug: true", "debug: false"));
        server.send("therewards reload");
        server.await("TheRewards reloaded.", WAIT);
        // Lines from here on come after debug was turned off.
        int from = server.output().size();
        server.send("join Player4");
        server.await("[Player4] You have 1 reward(s) ready to claim!", WAIT);
        // Stopping returns exit code 0 and flushes the full output for the checks below.
        assertEquals(0, server.stop());
        List<String> out = server.output();
        assertTrue(out.subList(from, out.size()).stream().noneMatch(line -> line.contains("[Debug]")));
        assertEquals(1, count(server, "Reset streak for player: Player2")); // only the uncancelled loss, and once
        String log = String.join("\n", out);
        // The whole run of a must have no SEVERE line and no stack trace line.
        assertFalse(log.contains(" SEVERE]: ") || log.contains("\n\tat "), log);
    }

    @Test
    @Order(9)
    void addonsReadTheirOwnJarAndAFailedLoadLeavesNothingRunning() throws Exception {
        // Demo in demo.jar beside DemoPlus.jar: the same addon named DemoPlus, whose demo.yml makes onLoad throw after it
        // registered its listener, command and task.
        Path classes = dir.resolve("classes"), d = data(dir.resolve("d"));
        // Same main class under the name DemoPlus, so two addons in one folder share code but not
        // names.
        Files.writeString(classes.resolve("addon.yml"), "name: DemoPlus\nmain: demo.DemoAddon\n");
        // Only DemoPlus's packed demo.yml has fail: true.
        Files.writeString(classes.resolve("demo.yml"), Files.readString(classes.resolve("demo.yml")).replace("fail: false", "fail: true"));
        jar(classes, d.resolve("addons/DemoPlus.jar"));
        // Renamed to demo.jar, so its file name overlaps DemoPlus.jar only by letter case and
        // suffix.
        Files.move(d.resolve("addons/Demo.jar"), d.resolve("addons/demo.jar"));
        try (StandInServer plus = StandInServer.start(dir.resolve("d"))) {
            plus.await("[TheRewards] Correctly loaded addons 2.", WAIT);
            // Demo's folder keeps fail: false, so DemoPlus's own jar copy did not replace Demo's
            // file.
            assertTrue(Files.readString(d.resolve("addons/Demo/demo.yml")).contains("fail: false"));
            plus.await("[Demo] task 2", WAIT);
            assertTrue(count(plus, "DemoPlus fails to load") > 0);
            // DemoPlus's task, started before onLoad threw, never printed, so the failed load left
            // it stopped.
            assertEquals(0, count(plus, "[DemoPlus] task"));
        }
    }
}
