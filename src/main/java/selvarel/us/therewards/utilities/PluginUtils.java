/*
 * Provides static helpers for the rewards plugin: streak timing, message sending, loading menu
 * buttons from YAML, formatting durations, and counting or checking the rewards a player can
 * claim. The timing methods first read config.streak.use_exact_delay. They then either compare raw
 * millisecond gaps or compare calendar dates in the zone returned by getServerTimeZone. Menu
 * loading turns slot or slots entries into a map from inventory slot to button; these entries can
 * be numbers, ranges such as 10-12, or lists, and slots at or beyond rows times nine are dropped.
 * totalRewards and checkReward combine the player's stored RewardData with the loaded Rewards
 * definitions, permission checks and Utils.isUnlocked.
 */
package selvarel.us.therewards.utilities;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.data.RewardData;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.block.implementation.Section;
import selvarel.us.therewards.libs.nbt.NBT;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.manager.rewards.Rewards;
import selvarel.us.therewards.utilities.menu.buttons.ActionButton;
import selvarel.us.therewards.utilities.menu.Controls;

/**
 * Holds only static members, and every call reads settings live from TheRewards.getInstance(), so
 * nothing is cached here between calls.
 */
public final class PluginUtils {
    /**
     * When true, streak timing measures rolling 24-hour and N-day gaps from the stored timestamp.
     * When false, which is the default, it compares calendar dates in the configured zone.
     */
    public static boolean useExactDelay() {
        return TheRewards.getInstance().getConf().getBoolean("config.streak.use_exact_delay", false);
    }

    private static ZoneId getServerTimeZone() {
        String configTimeZone = TheRewards.getInstance().getConf().getString("config.streak.timezone", "");
        // A missing or blank timezone setting falls back to the JVM default zone without a
        // warning.
        if (configTimeZone == null || configTimeZone.isEmpty()) {
            return ZoneId.systemDefault();
        }
        // ZoneId.of throws for unknown or malformed IDs; that case logs a warning and also falls
        // back to the system default, so callers always receive a zone.
        try {
            return ZoneId.of(configTimeZone);
        } catch (Exception e) {
            TheRewards.getInstance().getLogger().warning(
                    "Invalid timezone configured: " + configTimeZone + ". Using system default."
            );
            return ZoneId.systemDefault();
        }
    }

    /**
     * Decides whether a new reward day has begun since timestamp, an epoch-millisecond value.
     */
    public static boolean isDifferentDay(long timestamp) {
        // Zero marks a player with no previous reward, so it always counts as a new day.
        if (timestamp == 0) {
            return true;
        }

        if (useExactDelay()) {
            // Example in exact mode: a claim 23 hours ago gives 82,800,000 ms, which is below the
            // 86,400,000 ms delay, so the result is false.
            long delay = Duration.ofHours(24).toMillis();
            return System.currentTimeMillis() - timestamp >= delay;
        } else {
            // In calendar mode, a claim at 23:50 followed by a check at 00:10 the next morning
            // gives different dates and returns true, even though only twenty minutes passed.
            ZoneId zone = getServerTimeZone();
            LocalDate lastRewardDate = Instant.ofEpochMilli(timestamp)
                    .atZone(zone)
                    .toLocalDate();
            LocalDate today = LocalDate.now(zone);
            return !lastRewardDate.equals(today);
        }
    }

    /**
     * Returns whether the gap since lastRewardTime exceeds expirationDays. Zero means no reward
     * yet, and that never counts as an expired streak.
     */
    public static boolean hasStreakExpired(long lastRewardTime, int expirationDays) {
        if (lastRewardTime == 0) return false;

        if (useExactDelay()) {
            // The comparison is strictly greater: with expirationDays 1, exactly 86,400,000 ms
            // elapsed is not yet expired.
            return System.currentTimeMillis() - lastRewardTime > Duration.ofDays(expirationDays).toMillis();
        } else {
            ZoneId zone = getServerTimeZone();
            LocalDate lastRewardDate = Instant.ofEpochMilli(lastRewardTime)
                    .atZone(zone)
                    .toLocalDate();
            LocalDate today = LocalDate.now(zone);
            // Counts whole calendar days between the two dates and ignores time of day. With
            // expirationDays 1, a reward yesterday gives 1 and is kept, while one two days ago
            // gives 2 and has expired.
            long daysBetween = ChronoUnit.DAYS.between(lastRewardDate, today);
            return daysBetween > expirationDays;
        }
    }

    /**
     * Returns the milliseconds until the next reward window opens.
     */
    public static long getTimeUntilMidnight() {
        if (useExactDelay()) {
            // Exact mode returns a full 24 hours whatever the current time is, not the remainder
            // of a running window.
            return Duration.ofHours(24).toMillis();
        } else {
            LocalDateTime now = LocalDateTime.now(getServerTimeZone());
            // Example: at 22:30 local time the next midnight is 90 minutes away, so the result is
            // 5,400,000.
            LocalDateTime midnight = now.toLocalDate().plusDays(1).atStartOfDay();
            return ChronoUnit.MILLIS.between(now, midnight);
        }
    }

    public static List<String> getRequirementsLore(List<Map<String, Object>> unlockRequirements, Player player) {
        if (unlockRequirements == null) {
            return new ArrayList<>();
        }
        return Utils.getRequirementsLore(
                unlockRequirements,
                player,
                TheRewards.getInstance().getConf().getBoolean("config.requirements.hide_empty_lines", true),
                TheRewards.getInstance().getConf().getBoolean("config.requirements.obfuscate.unreachable", false),
                TheRewards.getInstance().getConf().getString("rewards.requirements.obfuscate.message", "&c &mHidden requirement")
        );
    }

    /**
     * Looks up path in the given document and returns silently when the entry is missing or empty,
     * so an unset message is simply not sent.
     */
    public static void sendRawMessage(final Player player, final String path, final YamlDocument document, final Object... replacements) {
        final String message = document.getString(path);
        if (message == null || message.isEmpty()) {
            return;
        }
        // Passes the default command name and the streak open command name to Utils.sendRawMessage
        // along with the replacements.
        Utils.sendRawMessage(player, message, TheRewards.getInstance().getConf().getString("config.command.default.name"), TheRewards.getInstance().getConf().getString("config.command.streak_open_command.name"), replacements);
    }

    /**
     * Delegates to Utils.hasPermission. It passes the translated no-permission messages from the
     * language file and the therewards.* wildcard as extra arguments.
     */
    public static boolean hasPermission(final CommandSender sender, final String permission) {
        return Utils.hasPermission(
                sender,
                Utils.translate(TheRewards.getInstance().getLang().getString("MESSAGES.COMMANDS.NOPERMS")),
                Utils.translate(TheRewards.getInstance().getLang().getString("MESSAGES.COMMANDS.NOPERMS_LOGGER")),
                permission,
                "therewards.*"
        );
    }

    public static void sendMessage(final CommandSender sender, final String path, final YamlDocument document, final Object... replacements) {
        // Unlike sendRawMessage, the looked-up string is passed on without an empty check. It is
        // paired with the shortened open command name rather than the streak one.
        Utils.sendMessage(sender, document.getString(path), TheRewards.getInstance().getConf().getString("config.command.default.name"), TheRewards.getInstance().getConf().getString("config.command.shortened_open_command.name"), replacements);
    }

    /**
     * The message argument is used as the message text itself and is not looked up. Placeholders are
     * one-based: replacements[0] fills {1}. A null replacement throws.
     */
    public static void sendMessageWhitPath(final CommandSender sender, final String message, final Object... replacements) {
        if (message == null || message.isEmpty()) return;

        String processedMessage = message;

        // Reemplazar placeholders numéricos como {1}, {2}, etc.
        if (replacements.length > 0) {
            for (int i = 0; i < replacements.length; i++) {
                // Each token includes its braces, so replacing {1} leaves {10} intact. With
                // replacements "gold" and 3, "{1} x{2}" becomes "gold x3".
                processedMessage = processedMessage.replace("{" + (i + 1) + "}", replacements[i].toString());
            }
        }

        // Both command names must be present in the config, because String.replace throws a
        // NullPointerException for a null replacement.
        String commandName = TheRewards.getInstance().getConf().getString("config.command.default.name");
        String shortenedName = TheRewards.getInstance().getConf().getString("config.command.shortened_open_command.name");

        // Command placeholders are replaced after the numbered ones, so a replacement value that
        // contains {cmd} is expanded as well.
        processedMessage = processedMessage
                .replace("{cmd}", commandName)
                .replace("{shortenedcmd}", shortenedName);

        sender.sendMessage(Utils.translate(processedMessage));
    }

    /**
     * Builds buttons for the one config entry at basePath. Each accepted slot receives its own
     * buttonFactory.apply(basePath) result for the same path.
     */
    public static <T extends Controls> Map<Integer, T> loadSingleButton(
            final String basePath,
            final YamlDocument document,
            final Function<String, T> buttonFactory,
            final int rows
    ) {
        final Map<Integer, T> buttons = new HashMap<>();
        final Section section = document.getSection(basePath);

        if (section == null) {
            return buttons;
        }

        try {
            // A slot key takes precedence: when it is present, slots is never read. slot may
            // itself be a single number or a range.
            final String singleSlot = section.getString("slot");
            if (singleSlot != null) {
                processSlotValue(singleSlot, basePath, buttons, buttonFactory, rows);
                return buttons;
            }

            final Object slotsObj = section.get("slots");
            if (slotsObj == null) {
                return buttons;
            }

            // slots may be a string such as "0-8" or a list. List items go through toString, so
            // numeric YAML entries work too; null items are skipped, and any other type adds
            // nothing.
            if (slotsObj instanceof String) {
                processSlotValue(slotsObj.toString(), basePath, buttons, buttonFactory, rows);
            } else if (slotsObj instanceof List<?>) {
                for (final Object slot : (List<?>) slotsObj) {
                    if (slot != null) {
                        processSlotValue(slot.toString().trim(), basePath, buttons, buttonFactory, rows);
                    }
                }
            }

        } catch (final Exception e) {
            // Any unexpected exception is printed, and the buttons collected before it are still
            // returned.
            System.out.printf("Error processing item at path %s: %s%n", basePath, e.getMessage());
        }

        return buttons;
    }

    private static <T extends Controls> void processSlotValue(
            final String slotValue,
            final String basePath,
            final Map<Integer, T> buttons,
            final Function<String, T> buttonFactory,
            final int rows
    ) {
        // Strips all whitespace first, so " 10 - 12 " is read as 10-12.
        final String trimmed = slotValue.replaceAll("\\s+", "");

        if (trimmed.contains("-")) {
            // "10-12" adds slots 10, 11 and 12, while "12-10" adds nothing because the loop starts
            // past its end. "5-" splits into one element and reaches the
            // ArrayIndexOutOfBoundsException handler. "-3" is read as a range with an empty start
            // and fails to parse.
            final String[] range = trimmed.split("-");
            try {
                final int start = Integer.parseInt(range[0]);
                final int end = Integer.parseInt(range[1]);
                for (int i = start; i <= end; i++) {
                    // Out-of-range slots are dropped without a message here. A repeated slot
                    // replaces the earlier button in the map.
                    if (isValidSlot(i, rows)) {
                        buttons.put(i, buttonFactory.apply(basePath));
                    }
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println("Invalid range format: " + trimmed);
            }
        } else {
            try {
                final int slot = Integer.parseInt(trimmed);
                if (isValidSlot(slot, rows)) {
                    buttons.put(slot, buttonFactory.apply(basePath));
                }
            } catch (NumberFormatException e) {
                System.out.println("Invalid slot number: " + trimmed);
            }
        }
    }

    /**
     * rows is the number of menu rows; with 6 rows the valid slots run from 0 to 53.
     */
    private static boolean isValidSlot(final int slot, final int rows) {
        return slot >= 0 && slot < rows * 9;
    }

    /**
     * Builds buttons for every child key of basePath, each with the item path basePath.key, so
     * several items can share one menu section.
     */
    public static Map<Integer, Controls> loadCustomButtons(final String basePath, final YamlDocument document, final int rows) {
        final Map<Integer, Controls> buttons = new HashMap<>();
        final Section section = document.getSection(basePath);

        if (section == null) return buttons;

        for (final Object key : section.getKeys()) {
            final String itemPath = basePath + "." + key;
            try {
                processSlots(section, key.toString(), itemPath, buttons, rows, document);
            } catch (final NumberFormatException e) {
                // Most parse failures are already caught and printed inside the slot helpers, so
                // this handler only sees one that escapes them.
                System.out.printf("Error processing slots for item %s: %s%n", key, e.getMessage());
            }
        }

        return buttons;
    }

    private static void processSlots(final Section section, final String key, final String itemPath,
                                     final Map<Integer, Controls> buttons, final int rows, final YamlDocument document) {
        // Unlike loadSingleButton, slot here must be a plain integer. If it fails to parse, the
        // failure is printed and the method goes on to read slots instead of returning.
        final String singleSlot = section.getString(key + ".slot");
        if (singleSlot != null) {
            try {
                addButton(buttons, Integer.parseInt(singleSlot.trim()), itemPath, rows, document);
                return;
            } catch (final NumberFormatException e) {
                System.out.println("Invalid single slot format: " + singleSlot);
            }
        }

        final Object slotsObj = section.get(key + ".slots");
        if (slotsObj == null) return;

        // Strings go through range parsing, and lists are handled entry by entry.
        if (slotsObj instanceof String) {
            processSlotString((String) slotsObj, buttons, itemPath, rows, document);
        } else if (slotsObj instanceof List<?>) {
            for (final Object slot : (List<?>) slotsObj) {
                processSlotEntry(slot, buttons, itemPath, rows, document);
            }
        }
    }

    private static void processSlotString(final String slotString, final Map<Integer, Controls> buttons,
                                          final String itemPath, final int rows, final YamlDocument document) {
        final String cleaned = slotString.replaceAll("\\s+", "");

        if (cleaned.contains("-")) {
            final String[] range = cleaned.split("-");
            try {
                int start = Integer.parseInt(range[0]);
                int end = Integer.parseInt(range[1]);
                for (int i = start; i <= end; i++) {
                    addButton(buttons, i, itemPath, rows, document);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println("Invalid range format: " + cleaned);
            }
        } else {
            try {
                addButton(buttons, Integer.parseInt(cleaned), itemPath, rows, document);
            } catch (NumberFormatException e) {
                System.out.println("Invalid slot number: " + cleaned);
            }
        }
    }

    private static void processSlotEntry(final Object slot, final Map<Integer, Controls> buttons,
                                         final String itemPath, final int rows, final YamlDocument document) {
        // List entries that YAML loads as Integer are added directly, and strings are parsed as a
        // slot or a range. Any other type is skipped without a message.
        if (slot instanceof Integer) {
            addButton(buttons, (Integer) slot, itemPath, rows, document);
        } else if (slot instanceof String) {
            processSlotString(((String) slot).trim(), buttons, itemPath, rows, document);
        }
    }

    private static void addButton(final Map<Integer, Controls> buttons, final int slot, final String itemPath,
                                  final int rows, final YamlDocument document) {
        // Uses the same bound as isValidSlot: with rows 3, slots 0 to 26 are accepted, and 27 is
        // printed and skipped. Each accepted slot gets a new ActionButton built from itemPath and
        // document.
        if (slot >= 0 && slot < rows * 9) {
            buttons.put(slot, new ActionButton(itemPath, document));
        } else {
            System.out.printf("Invalid slot detected: %d (max: %d)%n", slot, rows * 9);
        }
    }

    /**
     * Formats a millisecond duration as days, hours, minutes and seconds. The unit suffixes and
     * the separator come from the language file.
     */
    public static String millisToLongDHMS(long duration) {
        final String s = TheRewards.getInstance().getLang().getString("MESSAGES.PLACEHOLDER.SECONDS");
        final String m = TheRewards.getInstance().getLang().getString("MESSAGES.PLACEHOLDER.MINUTES");
        final String h = TheRewards.getInstance().getLang().getString("MESSAGES.PLACEHOLDER.HOURS");
        final String d = TheRewards.getInstance().getLang().getString("MESSAGES.PLACEHOLDER.DAYS");
        final String separator = TheRewards.getInstance().getLang().getString("MESSAGES.PLACEHOLDER.SEPARATOR");

        StringBuilder res = new StringBuilder();
        long unitPrinted = 0;

        // Anything under one second, including zero and negative values, returns the bare string
        // "0" with no unit.
        if (duration >= 1000) {
            long days = duration / (1000 * 60 * 60 * 24);
            if (days > 0) {
                unitPrinted = 1;
                // The divisor, 86,400,000, fits in an int, and the subtraction switches to long
                // arithmetic through 1000L.
                duration -= days * 1000L * 60 * 60 * 24;
                res.append(days).append(d);
            }
            // A separator follows a unit only when that unit was printed and at least a second is
            // left to print after it. Minutes get no separator after them; the seconds branch adds
            // one before itself instead, so no trailing separator appears after minutes.
            if (unitPrinted == 1 && duration >= 1000) res.append(separator);
            unitPrinted = 0;

            // Example: 3,600,500 ms prints "1" + h. The remaining 500 ms is under a second, so no
            // separator is added and the seconds branch prints nothing.
            long hours = duration / (1000 * 60 * 60);
            if (hours > 0) {
                unitPrinted = 1;
                duration -= hours * 1000L * 60 * 60;
                res.append(hours).append(h);
            }
            if (unitPrinted == 1 && duration >= 1000) res.append(separator);
            unitPrinted = 0;

            long minutes = duration / (1000 * 60);
            if (minutes > 0) {
                unitPrinted = 1;
                duration -= minutes * 1000L * 60;
                res.append(minutes).append(m);
            }

            // Milliseconds below a whole second are truncated, not rounded.
            long seconds = duration / 1000;
            if (seconds > 0) {
                if (unitPrinted == 1) res.append(separator);
                // Example: 90,061,000 ms gives "1" + d + separator + "1" + h + separator + "1" + m
                // + separator + "1" + s.
                res.append(seconds).append(s);
            }


        } else {
            return "0";
        }

        return res.toString();
    }

    /**
     * Counts the rewards the player could claim now, taking one of three paths depending on the
     * stored data.
     */
    public static int totalRewards(final Player player) {
        int count = 0;
        final UUID playerUUID = player.getUniqueId();

        final PlayerRewardData playerData = TheRewards.getInstance().getDatabase().getPlayerData(playerUUID);

        // When player data exists but holds no entries, every loaded reward is judged only on
        // permission and requirements; countdowns are not consulted on this path.
        if (playerData != null && playerData.getRewardsData().isEmpty()) {
            Debug.log("Player " + player.getName() + " has no reward data, checking all available rewards.", DebugLevel.NORMAL);
            for (final Map.Entry<String, Rewards> entry : TheRewards.getInstance().getRewardsManager().getRewards().entrySet()) {
                final Rewards reward = entry.getValue();
                if (reward.isRequire_permission() && !player.hasPermission(reward.getPermission())) {
                    Debug.log("Player lacks permission for reward " + reward.getName(), DebugLevel.NORMAL);
                    continue;
                }
                // The reward is counted when Utils.isUnlocked returns true, and the log calls that
                // case "ready"; the debug lines treat a true result as meaning the requirements
                // are met.
                if (Utils.isUnlocked(reward.getUnlockRequirements(), player)) {
                    count++;
                    Debug.log("Reward " + reward.getName() + " is ready (no saved data).", DebugLevel.NORMAL);
                } else {
                    Debug.log("Reward " + reward.getName() + " is locked by requirements.", DebugLevel.NORMAL);
                }
            }
            return count;
        }

        if (playerData != null) {
            // Saved entries are checked first. processedRewards collects the names that the second
            // loop must not count again.
            final List<String> processedRewards = new ArrayList<>();
            for (final RewardData data : playerData.getRewardsData().values()) {
                final Rewards reward = TheRewards.getInstance().getRewardsManager().getRewards().get(data.getRewardName());
                if (reward != null) {
                    // A countdown in the future marks the entry processed without counting it.
                    // Zero or a past time lets the entry be evaluated.
                    final long countdown = data.getCountdown();
                    if (countdown > 0 && countdown > System.currentTimeMillis()) {
                        processedRewards.add(data.getRewardName());
                        continue;
                    }
                    if (!data.isOnTime()) {
                        // An entry that fails the permission or requirement check is not added to
                        // processedRewards. The loop below therefore examines that reward again,
                        // using the reward's own countdown.
                        if (reward.isRequire_permission() && !player.hasPermission(reward.getPermission())) {
                            continue;
                        }
                        if (Utils.isUnlocked(reward.getUnlockRequirements(), player)) {
                            count++;
                            Debug.log("Reward " + reward.getName() + " is ready (saved data).", DebugLevel.NORMAL);
                            processedRewards.add(reward.getName());
                        } else {
                            Debug.log("Reward " + reward.getName() + " is locked (saved data).", DebugLevel.NORMAL);
                        }
                    } else {
                        // Entries flagged on-time are marked processed without being counted.
                        processedRewards.add(reward.getName());
                    }
                }
            }
            // The second pass covers loaded rewards that have no handled saved entry. Example:
            // saved A with a future countdown, saved B not on time and unlocked, and unsaved C
            // unlocked give a count of 2.
            for (final Rewards reward : TheRewards.getInstance().getRewardsManager().getRewards().values()) {
                if (processedRewards.contains(reward.getName())) continue;
                if (reward.isRequire_permission() && !player.hasPermission(reward.getPermission())) {
                    continue;
                }
                final long countdown = reward.getCountdown();
                if (!(countdown > 0 && countdown > System.currentTimeMillis())) {
                    if (Utils.isUnlocked(reward.getUnlockRequirements(), player)) {
                        count++;
                        Debug.log("Reward " + reward.getName() + " is ready (not yet saved).", DebugLevel.NORMAL);
                    }
                }
            }

        }
        // With no player data at all, neither branch runs and the result is 0.
        Debug.log("Total rewards ready to claim for " + player.getName() + ": " + count, DebugLevel.NORMAL);
        return count;
    }

    /**
     * Null items and air are returned untouched. Otherwise the item gets a string NBT entry under
     * the key vouchers holding tagValue, and the same reference is returned.
     */
    public static ItemStack applySimpleTag(ItemStack itemStack, String tagValue) {
        if (itemStack == null || itemStack.getType().isAir()) return itemStack;

        NBT.modify(itemStack, nbt -> {
            nbt.setString("vouchers", tagValue);
        });

        return itemStack;
    }

    /**
     * Reports whether the named reward is claimable now, following the same three data cases as
     * totalRewards but stopping at the first decision.
     */
    public static boolean checkReward(final Player player, final String rewardName) {
        final PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());

        // With an empty saved map, the name is looked up exactly. An unknown name or a missing
        // permission gives false, and countdowns are not consulted.
        if (data != null && data.getRewardsData().isEmpty()) {
            Debug.log("No reward data for player " + player.getName() + ". Checking reward: " + rewardName, DebugLevel.NORMAL);
            final Rewards reward = TheRewards.getInstance().getRewardsManager().getRewards().get(rewardName);
            if (reward == null) return false;

            if (reward.isRequire_permission() && !player.hasPermission(reward.getPermission())) {
                return false;
            }

            boolean unlocked = Utils.isUnlocked(reward.getUnlockRequirements(), player);
            Debug.log("Reward " + rewardName + " is " + (unlocked ? "locked" : "unlocked"), DebugLevel.NORMAL);
            return unlocked;
        }

        if (data != null) {
            for (final RewardData rewardData : data.getRewardsData().values()) {
                // For a matching saved entry, a future countdown or the on-time flag returns false
                // at once, and a requirement check returns its own result. Only a failed
                // permission moves on to the next entry.
                if (!rewardData.getRewardName().equalsIgnoreCase(rewardName)) continue;

                final long countdown = rewardData.getCountdown();
                // The lookup uses the saved name exactly, although the match above ignores case,
                // so reward can be null here when the casing differs; such an entry is passed over.
                final Rewards reward = TheRewards.getInstance().getRewardsManager().getRewards().get(rewardData.getRewardName());
                if (reward == null) continue;

                if (countdown > 0 && countdown > System.currentTimeMillis()) {
                    Debug.log("Reward " + rewardName + " countdown not reached yet.", DebugLevel.NORMAL);
                    return false;
                }

                if (!rewardData.isOnTime()) {
                    if (reward.isRequire_permission() && !player.hasPermission(reward.getPermission())) continue;

                    boolean unlocked = Utils.isUnlocked(reward.getUnlockRequirements(), player);
                    Debug.log("Reward " + rewardName + " is " + (unlocked ? "locked" : "unlocked") + " (saved data)", DebugLevel.NORMAL);
                    return unlocked;
                } else {
                    Debug.log("Reward " + rewardName + " is on-time (not ready)", DebugLevel.NORMAL);
                    return false;
                }
            }
        }

        // Reached when there is no player data or no saved entry matches rewardName: the reward
        // asked for is judged on its permission and requirements.
        for (final Rewards reward : TheRewards.getInstance().getRewardsManager().getRewards().values()) {
            // This final search compares names exactly, with case counting.
            if (!rewardName.equals(reward.getName())) continue;
            if (reward.isRequire_permission() && !player.hasPermission(reward.getPermission())) continue;

            final long countdown = reward.getCountdown();
            if (countdown > 0 && countdown > System.currentTimeMillis()) continue;

            if (Utils.isUnlocked(reward.getUnlockRequirements(), player)) {
                Debug.log("Reward " + reward.getName() + " is unlocked and not claimed.", DebugLevel.NORMAL);
                return true;
            }
        }

        Debug.log("Reward " + rewardName + " is not available for " + player.getName(), DebugLevel.NORMAL);
        return false;
    }


    /**
     * Throwing here also blocks instantiation through reflection that bypasses the private
     * modifier.
     */
    private PluginUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
