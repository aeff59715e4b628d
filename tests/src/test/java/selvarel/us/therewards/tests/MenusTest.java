package selvarel.us.therewards.tests;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The menus, claims and action lines, played by Player1 on one server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenusTest {
    /**
     * Timeout for every await here; a line that never comes fails the test only after these 60
     * seconds.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * Turns on the /rewards claim subcommand and streak.reset_on_complete, which test 9 relies on;
     * it ends in a newline so the disabled-world test can append a key at the same two-space depth
     * under config.
     */
    private static final String CLAIM_ON = "file-version: 1\nconfig:\n  command:\n    shortened_open_command:\n      subcommands:\n        claim:\n          enabled: true\n"
            + "  streak:\n    reset_on_complete: true\n";

    @TempDir
    static Path dir;
    /**
     * Started once in start and shared by all numbered tests, so their order matters.
     */
    static StandInServer server;

    /**
     * Everything the plug-in reads at load, meaning the reward files, config, layouts and the
     * Watcher jar, is written before the server process starts.
     */
    @BeforeAll
    static void start() throws Exception {
        // countdown 3600 means test 5 finds a stored expiry between 3,600,000 and 3,660,000 ms
        // after the click; update: true makes the incountdown item redraw while the menu is open.
        reward("free", "page: 1\nslot: 10\ncountdown: 3600\nupdate: true\nincountdown: {material: MINECART, display_name: free wait, lore: ['left {countdown}']}\nactionsOnClaim: ['[minimessage] claimed free']");
        // Stays refused until test 20 grants rewards.vip through a [permission] action line.
        reward("vip", "page: 1\nslot: 12\nrequire_permission: {enabled: true, permission: rewards.vip, message: VIP only}\nactionsOnClaim: ['[minimessage] claimed vip']");
        reward("once", "page: 1\nslot: 13\noneTime: true\nactionsOnClaim: ['[minimessage] claimed once']");
        // Asks for more free slots than the test expects the player to have, so every claim is
        // refused with the slot message.
        reward("big", "page: 1\nslot: 14\nrequiredSlots: 99");
        // Player1 joins with streak 1, so this is locked until test 7 raises the streak to 2.
        reward("locked", "page: 1\nslot: 15\nrequirements:\n  - {placeholder: '%therewards_player_current_streak%', condition: '>=', value: 2, success: streak ok, fail: need streak 2}");
        // Watcher cancels the claim event for this name, so it must never reach the store.
        reward("vetoed", "page: 1\nslot: 16");
        // The only page-2 reward, which is why the rewards menu shows (1/2) and (2/2).
        reward("second", "page: 2\nslot: 10\navailable: {material: PAPER, display_name: second}\nactionsOnClaim: ['[minimessage] claimed second']");
        // Each action type runs once at once and once with a delay; [previouspage] is delayed
        // longer so it follows [nextpage] and the delayed lines, and test 20 checks each pair's
        // order.
        reward("acts", """
                actionsOnClaim:
                  - '[minimessage] <green>mini now'
                  - '[minibroadcast] <gold>bc now'
                  - '[player] hello'
                  - '[sound] ENTITY_PLAYER_LEVELUP;2.0;0.5'
                  - '[title] T1;S1'
                  - '[permission] rewards.vip'
                  - '[nextpage]'
                  - '[minimessage] mini later <delay=10>'
                  - '[minibroadcast] bc later <delay=10>'
                  - '[player] /rewards claim nope <delay=10>'
                  - '[sound] BLOCK_NOTE_BLOCK_PLING;1.0;1.0 <delay=10>'
                  - '[title] T2;S2 <delay=10>'
                  - '[permission] node.later <delay=10>'
                  - '[previouspage] <delay=20>'""");
        // Three menus opened at delays 0, 10 and 60, so they must open in that order; the 60
        // outlasts ghost's 40.
        reward("menus", "actionsOnClaim: ['[openmenu] playtime', '[openmenu] streak <delay=10>', '[openmenu] rewards <delay=60>']");
        // A delayed console command, chance 100 and chance 0 lines, legacy and hex colour codes, a
        // broadcast and [close].
        reward("example", """
                actionsOnClaim:
                  - '[command] say from console <delay=10>'
                  - '[chance=100] [command] say lucky'
                  - '[chance=0] [command] say never'
                  - '[message] &amessage &#00FF00hex'
                  - '[broadcast] &ebroadcast to all'
                  - '[chance=100] [message] lucky later <delay=10>'
                  - '[close]'""");
        // Its delayed line must be dropped, since Player1 quits before the delay ends.
        reward("ghost", "actionsOnClaim: ['[minimessage] ghost now', '[minimessage] ghost later <delay=40>']");
        // Only a name; Watcher gives it item settings through the API and saves it, and test 10
        // reads the saved file.
        reward("flags", "");
        Files.writeString(dir.resolve("plugins/TheRewards/config.yml"), CLAIM_ON);
        // Streak days and playtime goals first tell the thread that runs their actions (%watcher_thread%, below).
        String claimed = "              - '[minimessage] <green>You claimed";
        // Copies the project's layouts.yml and inserts the thread line before every line starting
        // with the claimed prefix; the prefix must match indentation exactly, or nothing is
        // inserted and tests 7 and 8 time out.
        Files.writeString(dir.resolve("plugins/TheRewards/layouts.yml"), Files.readString(Path.of("../src/main/resources/layouts.yml"))
                .replace(claimed, "              - '[minimessage] thread %watcher_thread%'\n" + claimed));
        // A second plug-in that watches the claim event and cancels the claims of "vetoed".
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/Watcher.jar")))) {
            // depend makes Watcher enable after TheRewards, so onEnable can look it up and use its
            // API.
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: Watcher\nversion: 1\ndepend: [TheRewards]\nmain: " + Watcher.class.getName()).getBytes(StandardCharsets.UTF_8));
            // Nested classes have binary names such as MenusTest$Watcher, so replacing dots with
            // slashes gives their class file path; only these two classes go into the jar.
            for (Class<?> type : List.of(Watcher.class, ThreadPlaceholder.class)) {
                String name = type.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(name));
                // Copies the compiled bytes from the test class path.
                jar.write(type.getClassLoader().getResourceAsStream(name).readAllBytes());
            }
        }
        server = StandInServer.start(dir, "-Dtherewards.release.url=http://127.0.0.1:1/");
        // Joining before the plug-in is enabled could miss its join handling.
        server.await("[TheRewards] Done and enabled", WAIT);
        server.send("join Player1");
        // The join reminder shows Player1's data is loaded before any test runs.
        server.await("reward(s) ready to claim", WAIT);
    }

    /**
     * Expects a clean exit code 0, then destroys the process; if start failed before assigning
     * server, there is nothing to stop.
     */
    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            assertEquals(0, server.stop());
            server.close();
        }
    }

    /**
     * Each menu is first asked for from the console, which is refused by name; slot lines must be
     * asked for in ascending order because each await moves past the lines it skips.
     */
    @Test
    @Order(4)
    void rewardsMenuShowsEachStateAndPage() {
        for (String menu : List.of("rewards", "streak", "playtime")) {
            server.send(menu);
            server.await("Only players can open the " + menu + " menu.", WAIT);
        }
        server.send("as Player1 /rewards");
        server.await("[Player1] open: Rewards (1/2)", WAIT);
        server.await("[Player1] sound: BLOCK_CHEST_OPEN 1.0 1.0", WAIT);
        show("Rewards (1/2)");
        // Streak is still 1 here, so slot 15 shows the locked barrier with the failing requirement
        // text.
        slot(10, "CHEST_MINECART x1 \"Basic Reward\"", "State: Available");
        slot(12, "TNT_MINECART", "State: No permission");
        slot(15, "BARRIER x1 \"Locked Reward\"", "Requirements: |   ● need streak 2");
        slot(48, "BLAZE_POWDER x1 \"Daily streak\" | Current streak: 1");
        slot(53, "ARROW x1 \"Next page\"");
        // Slot 53 is the next-page arrow and slot 45 on page 2 goes back.
        server.send("click Player1 53");
        show("Rewards (2/2)");
        slot(10, "PAPER x1 \"second\"");
        slot(45, "ARROW x1 \"Previous page\"");
        server.send("click Player1 45");
        show("Rewards (1/2)");
        // The custom item's actions: a sound and the streak menu.
        server.send("click Player1 48");
        server.await("[Player1] sound: UI_BUTTON_CLICK", WAIT);
        server.await("[Player1] open: Daily Streak (1/2)", WAIT);
    }

    @Test
    @Order(5)
    void clickingClaimsOrTellsWhyNot() throws Exception {
        server.send("as Player1 /rewards");
        server.await("[Player1] open: Rewards (1/2)", WAIT);
        // Taken before the click so the stored expiry minus this is never below the 3600-second
        // countdown.
        long clicked = System.currentTimeMillis();
        server.send("click Player1 10");
        server.await("[Watcher] claim event: free", WAIT);
        server.await("[Player1] claimed free", WAIT);
        show("Rewards (1/2)");
        // The trailing space after 59m matches the first redraw, a moment after claiming.
        String countdown = slot(10, "MINECART x1 \"free wait\" | left 59m ");
        // The updating reward is redrawn each second while the menu is open.
        String redrawn = countdown;
        // Polls at most 20 times, 500 ms apart, about 10 seconds, until the slot line differs from
        // the first one.
        for (int i = 0; i < 20 && redrawn.equals(countdown); i++) {
            Thread.sleep(500);
            show("Rewards (1/2)");
            redrawn = slot(10);
        }
        assertFalse(redrawn.equals(countdown), "the countdown item was not redrawn");
        server.send("click Player1 10");
        // The second click is refused with the time left, for example 59m 58s.
        server.await(Pattern.compile("^\\[Player1] You must wait 59m \\d+s before claiming free again\\.$"), WAIT);
        server.send("click Player1 12");
        server.await("[Player1] VIP only", WAIT);
        server.send("click Player1 14");
        server.await("[Player1] You need 99 free inventory slots to claim this reward.", WAIT);
        server.send("click Player1 15");
        server.await("[Player1] You do not meet the requirements of this reward:", WAIT);
        server.await("[Player1]  - need streak 2", WAIT);
        // Only the Watcher line is awaited: the claim is cancelled, so no claim message comes, and
        // the store check below confirms it.
        server.send("click Player1 16");
        server.await("[Watcher] claim event: vetoed", WAIT);
        server.send("click Player1 13");
        server.await("[Player1] claimed once", WAIT);
        server.send("click Player1 13");
        server.await("[Player1] You can only claim once once.", WAIT);
        show("Rewards (1/2)");
        slot(13, "HOPPER_MINECART", "State: Already claimed");

        String data = stored();
        // The regex needs these fields in this order, with timesClaimed 1 after the single claim.
        Matcher free = Pattern.compile("\"free\":\\{\"rewardName\":\"free\",\"countdown\":(\\d+),\"onTime\":false,\"timesClaimed\":1,").matcher(data);
        assertTrue(free.find(), data);
        // Example: click at t with a stored expiry of t+3,600,400 leaves 3,600,400, inside the
        // accepted range, which allows up to a minute of delay.
        long left = Long.parseLong(free.group(1)) - clicked;
        assertTrue(left >= 3_600_000 && left < 3_660_000, data);
        // The one-time reward is stored with onTime true, and vetoed is never stored.
        assertTrue(data.contains("\"once\":{\"rewardName\":\"once\"") && data.contains("\"onTime\":true") && !data.contains("vetoed"), data);
    }

    /**
     * second has no countdown, so two claims in a row both succeed and timesClaimed becomes 2; an
     * unknown name is refused.
     */
    @Test
    @Order(6)
    void claimSubcommandClaimsByName() throws Exception {
        server.send("as Player1 /rewards claim second");
        server.await("[Watcher] claim event: second", WAIT);
        server.await("[Player1] claimed second", WAIT);
        server.send("as Player1 /rewards claim second");
        server.await("[Player1] claimed second", WAIT);
        server.send("as Player1 /rewards claim nope");
        server.await("[Player1] That reward does not exist.", WAIT);
        assertTrue(stored().contains("\"rewardName\":\"second\",\"countdown\":"), stored());
        assertTrue(stored().matches(".*\"second\":\\{[^}]*\"timesClaimed\":2,.*"), stored());
    }

    @Test
    @Order(7)
    void streakMenuClaimsTodaysDay() throws Exception {
        // The stored streak claim time must be at or after this moment.
        long before = System.currentTimeMillis();
        server.send("as Player1 /streak");
        show("Daily Streak (1/2)");
        slot(20, "EMERALD x1 \"Day 1\" | Reward: | 500 Coins | Click to claim!");
        slot(21, "COAL x1 \"Day 2\" | Reward: | 1000 Coins | Not reached yet.");
        server.send("click Player1 20");
        // await returns the whole line, so the equality pins the placeholder's thread name to
        // main.
        assertEquals("[Player1] thread main", server.await("[Player1] thread ", WAIT));
        server.await("[Player1] You claimed the reward of day 1!", WAIT);
        show("Daily Streak (1/2)");
        slot(20, "DIAMOND x1 \"Day 1\"");
        slot(21, "CLOCK x1 \"Day 2\" | Reward: | 1000 Coins | Next day in ");
        server.send("click Player1 21");
        server.await("[Player1] You already claimed today. Next reward in ", WAIT);
        server.send("click Player1 22");
        server.await("[Player1] You have not reached this day yet.", WAIT);
        // Claiming day 1 with streak 1 leaves streak and streakHigh at 2.
        Matcher streak = Pattern.compile("\"streakData\":\\{\"claim\":(\\d+),\"streak\":2,\"streakHigh\":2}").matcher(stored());
        assertTrue(streak.find() && Long.parseLong(streak.group(1)) >= before, stored());

        server.send("click Player1 53");
        show("Daily Streak (2/2)");
        slot(20, "COAL x1 \"Day 6\"");
        server.send("click Player1 45");
        server.await("[Player1] open: Daily Streak (1/2)", WAIT);
        // Slot 48 of the streak menu leads back to the rewards menu.
        server.send("click Player1 48");
        // Back in the rewards menu, the reward that asked for a streak of 2 is open now.
        show("Rewards (1/2)");
        slot(15, "CHEST_MINECART");
    }

    @Test
    @Order(8)
    void playtimeGoalsClaimOnceReached() throws Exception {
        // Playtime starts below the 10m goal, so slot 20 is refused first; setting 35 minutes
        // opens 10m but not 1h.
        server.send("as Player1 /playtime");
        server.await("[Player1] open: Playtime Rewards (1/1)", WAIT);
        server.send("click Player1 20");
        server.await("[Player1] You have not played long enough for this reward yet.", WAIT);
        server.send("therewards set playtime Player1 35");
        server.await("Set the playtime of Player1 to 35 minutes.", WAIT);
        server.send("as Player1 /playtime");
        show("Playtime Rewards (1/1)");
        slot(20, "EXPERIENCE_BOTTLE x1 \"Play 10m\"");
        slot(22, "CLOCK x1 \"Play 1h\"");
        server.send("click Player1 20");
        assertEquals("[Player1] thread main", server.await("[Player1] thread ", WAIT));
        server.await("[Player1] You claimed the reward for 10m of playtime!", WAIT);
        server.send("click Player1 20");
        server.await("[Player1] You already claimed this playtime reward.", WAIT);
        server.send("click Player1 22");
        server.await("[Player1] You have not played long enough for this reward yet.", WAIT);
        // The claimed list holds the minutes of each claimed goal, here only 10.
        assertTrue(stored().contains("\"playTimeData\":{\"claimed\":[10]"), stored());
    }

    /**
     * Uses Player3 so Player1's streak, which test 7 checked, stays as it is.
     */
    @Test
    @Order(9)
    void streakStartsAgainAfterTheLastDay() {
        server.send("join Player3");
        server.await("[Player3] You have ", WAIT);
        server.send("therewards set streak Player3 7");
        server.await("Set streak of Player3 to 7.", WAIT);
        server.send("as Player3 /streak");
        // Sent without waiting: the server reads console lines in order, so the menu opens, page 2
        // shows, and day 7's slot is clicked.
        server.send("click Player3 53");
        server.send("click Player3 21");
        server.await("[Player3] You completed a week of streak! Day 7 claimed.", WAIT);
        // With reset_on_complete the track starts again: day 1 is the one to claim on the next day.
        server.send("click Player3 45");
        server.send("show Player3");
        server.await("[Player3] showing: Daily Streak (1/2)", WAIT);
        // The slot helper is tied to Player1, so Player3's slot line is awaited directly.
        String day1 = server.await(Pattern.compile("^\\[Player3] slot 20: "), WAIT);
        assertTrue(day1.contains("CLOCK x1 \"Day 1\""), day1);
    }

    @Test
    @Order(10)
    void rewardSavedThroughTheApiKeepsItsItemSettings() throws Exception {
        // Written by Watcher's save during its enable, long before this test.
        String saved = Files.readString(dir.resolve("plugins/TheRewards/rewards/flags.yml"));
        assertTrue(saved.contains("- HIDE_ENCHANTS") && saved.contains("glowing: true") && saved.contains("hide_tooltip: true"), saved);
    }

    @Test
    @Order(20)
    void actionLinesRunNowOrLaterButNotAfterQuit() throws Exception {
        server.send("as Player1 /rewards");
        server.await("[Player1] open: Rewards (1/2)", WAIT);
        // Lines before this index come from earlier tests, so only later ones are searched for the
        // pairs.
        int from = server.output().size();
        server.send("as Player1 /rewards claim acts");
        // Granting node.later is a delayed line; the (1/2) open after it is the [previouspage] at
        // delay 20, the last action.
        server.await("Verified: Player Player1 now has permission 'node.later'", WAIT);
        server.await("[Player1] open: Rewards (1/2)", WAIT);
        List<String> lines = server.output().subList(from, server.output().size());
        // Each pair is an immediate line and its delayed twin; the sound's volume and pitch print
        // in the other order from the config, and the delayed player command prints the
        // missing-reward reply.
        String[][] nowThenLater = {{"[Player1] mini now", "[Player1] mini later"}, {"INFO]: bc now", "INFO]: bc later"},
                {"[Player1] bc now", "[Player1] bc later"}, {"[Player1] <Player1> hello", "[Player1] That reward does not exist."},
                {"[Player1] sound: ENTITY_PLAYER_LEVELUP 0.5 2.0", "[Player1] sound: BLOCK_NOTE_BLOCK_PLING 1.0 1.0"},
                {"[Player1] title: T1 | S1", "[Player1] title: T2 | S2"},
                {"Player Player1 now has permission 'rewards.vip'", "Player Player1 now has permission 'node.later'"},
                {"[Player1] open: Rewards (2/2)", "[Player1] open: Rewards (1/2)"}};
        // indexOf takes the first matching line; for example mini now at index 2 and mini later at
        // index 15 pass, while a missing line gives -1 and fails.
        for (String[] pair : nowThenLater) {
            int now = indexOf(lines, pair[0]);
            int later = indexOf(lines, pair[1]);
            assertTrue(now >= 0 && later > now, pair[0] + " then " + pair[1] + " in\n" + String.join("\n", lines));
        }
        // The node was granted through Vault: the reward that needs it can be claimed now.
        server.send("as Player1 /rewards claim vip");
        server.await("[Player1] claimed vip", WAIT);

        // The example reward's lines: console commands, chance, message, broadcast to all, close.
        server.send("join Player2");
        server.send("as Player1 /rewards");
        server.await("[Player1] open: Rewards (1/2)", WAIT);
        server.send("as Player1 /rewards claim example");
        // Awaited in arrival order: the immediate lines and [close] first, then the lines delayed
        // 10 ticks.
        server.await("CONSOLE issued server command: /say lucky", WAIT);
        server.await("[Player1] message hex", WAIT);
        server.await("[Player2] broadcast to all", WAIT);
        server.await("[Player1] close: Rewards (1/2)", WAIT);
        server.await("CONSOLE issued server command: /say from console", WAIT);
        server.await("[Player1] lucky later", WAIT);
        // The whole log since start is checked: Player1 also receives the broadcast, chance 0
        // never runs, and no action line is unknown.
        String all = String.join("\n", server.output());
        assertTrue(all.contains("[Player1] broadcast to all"), all);
        assertFalse(all.contains("say never") || all.contains("Unknown action"), all);

        // Delayed actions are dropped when the player quits.
        server.send("as Player1 /rewards claim ghost");
        server.await("[Player1] ghost now", WAIT);
        // Quits before ghost's 40-tick delay ends; menus' last open, at 60 ticks, gives the
        // dropped line time to have shown.
        server.send("quit Player1");
        server.send("join Player1");
        server.await("reward(s) ready to claim", WAIT);
        server.send("as Player1 /rewards claim menus");
        server.await("[Player1] open: Playtime Rewards (1/1)", WAIT);
        server.await("[Player1] open: Daily Streak (1/2)", WAIT);
        server.await("[Player1] open: Rewards (1/2)", WAIT);
        assertFalse(String.join("\n", server.output()).contains("ghost later"));
    }

    @Test
    void menusAreRefusedInADisabledWorld(@TempDir Path other) throws Exception {
        Files.createDirectories(other.resolve("plugins/TheRewards"));
        // Appended under config, so the world the players join is listed as disabled.
        Files.writeString(other.resolve("plugins/TheRewards/config.yml"), CLAIM_ON + "  disable_worlds: [world]\n");
        try (StandInServer refused = StandInServer.start(other, "-Dtherewards.release.url=http://127.0.0.1:1/")) {
            refused.await("[TheRewards] Done and enabled", WAIT);
            refused.send("join Player1");
            // Each command, including claiming the default example reward, must be refused in that
            // world, and no menu may open.
            for (String command : List.of("rewards", "rewards claim reward-example", "streak", "playtime")) {
                refused.send("as Player1 /" + command);
                refused.await("[Player1] You cannot use this in this world.", WAIT);
            }
            assertEquals(0, refused.stop());
            assertFalse(String.join("\n", refused.output()).contains("[Player1] open:"));
        }
    }

    /** Sends show and awaits the title line of Player1's open menu. */
    private static void show(String title) {
        server.send("show Player1");
        server.await("[Player1] showing: " + title, WAIT);
    }

    /** The next shown line of the slot (ask in ascending slot order after show), checked to hold each text. */
    private static String slot(int slot, String... texts) {
        String line = server.await(Pattern.compile("^\\[Player1] slot " + slot + ": "), WAIT);
        for (String text : texts) {
            assertTrue(line.contains(text), text + " in " + line);
        }
        return line;
    }

    /**
     * Index of the first line containing the text, or -1 when none does.
     */
    private static int indexOf(List<String> lines, String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes rewards/<name>.yml with a name line first; an empty body leaves only the name.
     */
    private static void reward(String name, String yaml) throws Exception {
        Path file = dir.resolve("plugins/TheRewards/rewards/" + name + ".yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "name: " + name + "\n" + yaml + "\n");
    }

    /** Player1's record as the SQLite store holds it. */
    private static String stored() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/TheRewards/test.db"));
             ResultSet row = db.createStatement().executeQuery("SELECT data FROM player_rewards")) {
            return row.next() ? row.getString(1) : "";
        }
    }

    /**
     * Packed into plugins/Watcher.jar: logs each PlayerClaimRewardsEvent, and cancels it for "vetoed"; fills
     * %watcher_thread%; and through the API gives the reward "flags" item flags, glow and a hidden tooltip, and saves it.
     */
    public static class Watcher extends JavaPlugin implements Listener {
        @Override
        @SuppressWarnings("unchecked")
        public void onEnable() {
            try {
                Plugin rewards = Bukkit.getPluginManager().getPlugin("TheRewards");
                Class<? extends Event> type = (Class<? extends Event>) Class.forName("selvarel.us.therewards.api.events.PlayerClaimRewardsEvent",
                        true, rewards.getClass().getClassLoader());
                // The executor logs each claim and sets cancelled to whether the name is vetoed,
                // so every other claim goes ahead.
                Bukkit.getPluginManager().registerEvent(type, this, EventPriority.NORMAL, (listener, event) -> {
                    Object reward = type.getMethod("getReward").invoke(event);
                    String name = (String) reward.getClass().getMethod("getName").invoke(reward);
                    getLogger().info("claim event: " + name);
                    ((Cancellable) event).setCancelled(name.equals("vetoed"));
                }, this, false);
                // Registers %watcher_thread% with PlaceholderAPI for the inserted layout lines.
                new ThreadPlaceholder().register();
                Object api = rewards.getClass().getMethod("getApi").invoke(rewards);
                Object flags = api.getClass().getMethod("getRewardByName", String.class).invoke(api, "flags");
                // The reward's item settings for the available state, changed and then saved to
                // flags.yml.
                Object available = ((Map<?, ?>) flags.getClass().getMethod("getAvailableDataMap").invoke(flags)).get("available");
                available.getClass().getMethod("setItemFlags", Set.class).invoke(available, Set.of("HIDE_ENCHANTS"));
                available.getClass().getMethod("setGlowing", boolean.class).invoke(available, true);
                available.getClass().getMethod("setHideTooltip", boolean.class).invoke(available, true);
                flags.getClass().getMethod("save").invoke(flags);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** %watcher_thread%: the name of the thread that fills it. */
    public static class ThreadPlaceholder extends PlaceholderExpansion {
        @Override
        public String getIdentifier() {
            return "watcher";
        }

        @Override
        public String getAuthor() {
            return "tests";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            return Thread.currentThread().getName();
        }
    }
}
