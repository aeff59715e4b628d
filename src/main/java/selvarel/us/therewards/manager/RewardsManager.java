/*
 * Builds three in-memory reward tables from configuration: streak rewards keyed by day and
 * playtime rewards keyed by minutes, both read from map lists in the layouts config, plus named
 * rewards read from each .yml file in the "rewards" folder of the data folder. loadRewards clears
 * and refills every map, so calling it again reloads everything, and it recomputes maxPage and
 * maxStreakDay as it goes. The getters hand out the live maps themselves, so anything a caller
 * changes through them changes this manager's state. The config flag config.minimize_on_loading
 * switches between one log line per loaded entry and three totals at the end.
 */
package selvarel.us.therewards.manager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;
import selvarel.us.therewards.manager.playtime.PlayTime;
import selvarel.us.therewards.manager.rewards.Rewards;
import selvarel.us.therewards.manager.streak.Streak;

public class RewardsManager {
    private final TheRewards plugin;
    /**
     * Keyed by the name set inside each reward file, so only one reward per name is kept.
     */
    private final HashMap<String, Rewards> rewardsByName;
    /**
     * Keyed by the play-minutes value of each playtime entry.
     */
    private final HashMap<Integer, PlayTime> playtimeRewards;
    /**
     * Keyed by the day value of each streak entry.
     */
    private final HashMap<Integer, Streak> streakRewards;
    /**
     * Highest page of any loaded reward, never below 1 because it starts at 1 and only rises in
     * addReward.
     */
    private int maxPage;
    /**
     * Highest numeric day in the streak config, or 0 when no entry has one.
     */
    private int maxStreakDay;

    public RewardsManager() {
        this.plugin = TheRewards.getInstance();
        this.rewardsByName = new HashMap<>();
        this.playtimeRewards = new HashMap<>();
        this.streakRewards = new HashMap<>();
        this.maxPage = 1;
        this.maxStreakDay = 0;
    }

    /**
     * Runs in a fixed order: streak days, then playtime minutes, then reward files. Each section
     * clears its own map before filling it. An IOException while reading any reward file ends the
     * whole call, leaving the remaining files unread.
     */
    public void loadRewards() {
        streakRewards.clear();
        maxStreakDay = 0;
        int loadedStreakRewards = 0;
        List<Map<?, ?>> daysConfig = plugin.getLayouts().getMapList("inventories.streak.rewards.days");
        if (daysConfig != null && !daysConfig.isEmpty()) {
            // Only numeric 'day' values count toward the maximum. If the list is empty or missing,
            // this assignment is skipped and the maximum stays 0.
            maxStreakDay = daysConfig.stream()
                    .map(map -> map.get("day"))
                    .filter(selvarel.us.therewards.menu.StreakMenu::isNumeric)
                    .mapToInt(day -> Integer.parseInt(day.toString()))
                    .max()
                    .orElse(0); // Inicializa con 0 si no hay días
            // Each day number is listed once. The inner loop always stops at the first matching
            // entry, so a later entry with the same day is never loaded.
            List<Integer> days = daysConfig.stream()
                    .map(map -> map.get("day"))
                    .filter(selvarel.us.therewards.menu.StreakMenu::isNumeric)
                    .map(day -> Integer.parseInt(day.toString()))
                    .distinct()
                    .collect(Collectors.toList());

            // Sorting makes entries load in ascending day order, for example days 5, 1, 5, 3
            // become distinct 5, 1, 3 and then 1, 3, 5, so the per-entry log lines come out
            // sorted.
            Collections.sort(days);
            for (Integer day : days) {
                // For each day the full list is scanned from the top until an entry with that day
                // loads. Entries met on the way that have a null or non-numeric day log a warning
                // that names the day being searched for, not the bad entry. Such an entry
                // therefore warns once for every day whose loaded entry comes after it in the
                // list.
                for (Map<?, ?> data : daysConfig) {
                    Object dayNumberObj = data.get("day");
                    if (dayNumberObj == null) {
                        plugin.getLogger().warning("The value of 'day' is null for the day " + day);
                        continue;
                    }
                    try {
                        // The parsed value is discarded here; this call only checks that the value
                        // parses before the comparison below parses it again.
                        Integer.parseInt(dayNumberObj.toString());
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("The value of 'day' is not a valid number for the minute " + day);
                        continue;
                    }

                    if (Integer.parseInt(dayNumberObj.toString()) != day) {
                        continue;
                    }

                    // A value under "rewards" that is not a map throws ClassCastException, which
                    // nothing in this method catches.
                    Map<?, ?> rewardData = (Map<?, ?>) data.get("rewards");
                    if (rewardData == null) {
                        // Continuing instead of breaking lets a later entry with the same day
                        // supply the reward when this one has no "rewards" section.
                        plugin.getLogger().warning("The 'rewards' section is empty or does not exist for 'day' " + day);
                        continue;
                    }
                    String rewardName = (String) rewardData.get("name");


                    if (rewardName == null) {
                        plugin.getLogger().warning("The 'reward.name' does not exist in the configuration for 'day' " + day);
                        continue;
                    }


                    List actions = (List) rewardData.get("actions");
                    // Missing or empty actions only log a warning; the Streak is still created
                    // with that null or empty list.
                    if (actions == null || actions.isEmpty()) {
                        plugin.getLogger().warning("No actions defined for day " + day);
                    }
                    Object requiredSlotsObj = data.get("requiredSlots");
                    int requiredSlots;

                    // A missing requiredSlots and a non-numeric one both end up as -1.
                    if (requiredSlotsObj == null) {
                        requiredSlots = -1;
                    } else {
                        try {
                            requiredSlots = Integer.parseInt(requiredSlotsObj.toString());
                        } catch (NumberFormatException e) {
                            plugin.getLogger().warning("Invalid number format for 'requiredSlots' at day " + day + ": " + requiredSlotsObj);
                            requiredSlots = -1;
                        }
                    }
                    List requirements = (List) rewardData.get("requirements");

                    streakRewards.put(day, new Streak(day, rewardName, requiredSlots, actions, requirements));
                    if (plugin.getConf().getBoolean("config.minimize_on_loading")) {
                        loadedStreakRewards++;
                    } else {
                        plugin.getLogger().info("Correctly loaded 'streak' " + day + ". " + "Actions: " + (actions != null && !actions.isEmpty() ? actions.size() : 0) + " requirements: " + (requirements != null && !requirements.isEmpty() ? requirements.size() : 0));
                    }
                    // Stops the scan once this day has loaded, so at most one entry per day is
                    // stored.
                    break;
                }
            }
        }

        playtimeRewards.clear();
        int loadedPlaytimeRewards = 0;
        // Same steps as the streak section, keyed by "play-minutes", except that no maximum is
        // tracked.
        List<Map<?, ?>> minutesConfig = plugin.getLayouts().getMapList("inventories.playtime.rewards.times");
        if (minutesConfig != null && !minutesConfig.isEmpty()) {
            // Example: play-minutes 60, 30, 60 become the distinct list 60, 30, which the sort
            // below turns into 30, 60.
            List<Integer> minutes = minutesConfig.stream()
                    .map(map -> map.get("play-minutes"))
                    .filter(selvarel.us.therewards.menu.PlaytimeMenu::isNumeric)
                    .map(min -> Integer.parseInt(min.toString()))
                    .distinct()
                    .collect(Collectors.toList());

            Collections.sort(minutes);

            for (Integer minute : minutes) {
                for (Map<?, ?> data : minutesConfig) {
                    Object playMinutesObj = data.get("play-minutes");
                    if (playMinutesObj == null) {
                        plugin.getLogger().warning("The value of 'play-minutes' is null for the minute " + minute);
                        continue;
                    }
                    try {
                        Integer.parseInt(playMinutesObj.toString());
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("The value of 'play-minutes' is not a valid number for the minute " + minute);
                        continue;
                    }

                    if (Integer.parseInt(playMinutesObj.toString()) != minute) {
                        continue;
                    }

                    // As with streaks, an entry without "rewards" is skipped and the scan goes on
                    // to any later entry with the same minutes.
                    Map<?, ?> rewardData = (Map<?, ?>) data.get("rewards");
                    if (rewardData == null) {
                        plugin.getLogger().warning("The 'rewards' section is empty or does not exist for 'play-minutes' " + minute);
                        continue;
                    }
                    String rewardName = (String) rewardData.get("name");


                    if (rewardName == null) {
                        plugin.getLogger().warning("The 'reward.name' does not exist in the configuration for 'play-minutes' " + minute);
                        continue;
                    }


                    List actions = (List) rewardData.get("actions");
                    if (actions == null || actions.isEmpty()) {
                        plugin.getLogger().warning("No actions defined for play-minutes " + minute);
                    }
                    Object requiredSlotsObj = data.get("requiredSlots");
                    int requiredSlots;

                    if (requiredSlotsObj == null) {
                        requiredSlots = -1;
                    } else {
                        try {
                            requiredSlots = Integer.parseInt(requiredSlotsObj.toString());
                        } catch (NumberFormatException e) {
                            plugin.getLogger().warning("Invalid number format for 'requiredSlots' at minute " + minute + ": " + requiredSlotsObj);
                            requiredSlots = -1;
                        }
                    }
                    List requirements = (List) rewardData.get("requirements");

                    playtimeRewards.put(minute, new PlayTime(minute, rewardName, requiredSlots, actions, requirements));
                    if (plugin.getConf().getBoolean("config.minimize_on_loading")) {
                        loadedPlaytimeRewards++;
                    } else {
                        plugin.getLogger().info("Correctly loaded 'play-minutes' " + minute + ". " + "Actions: " + (actions != null && !actions.isEmpty() ? actions.size() : 0) + " requirements: " + (requirements != null && !requirements.isEmpty() ? requirements.size() : 0));
                    }
                    break;
                }
            }
        }

        rewardsByName.clear();
        maxPage = 1;
        int loadedRewards = 0;
        File rewardsFolder = new File(plugin.getDataFolder(), "rewards");
        if (!rewardsFolder.exists()) {
            // Creates the folder on first run so that the directory listing below has a folder to
            // read.
            rewardsFolder.mkdirs();
        }
        for (File rewardFile : rewardsFolder.listFiles()) {
            // Only the file name suffix is checked, so a folder named like a .yml file still
            // reaches YamlDocument.create.
            if (!rewardFile.getName().endsWith(".yml")) {
                plugin.getLogger().warning("The file " + rewardFile.getName() + " is not a YAML file and will be omitted..");
                continue;
            }
            YamlDocument rewardDoc;
            try {
                // Each file is paired with the bundled resource of the same name and is
                // auto-updated, with the "file-version" key used for versioning.
                rewardDoc = YamlDocument.create(new File(plugin.getDataFolder() + "/rewards/", rewardFile.getName()),
                        plugin.getResource(rewardFile.getName()),
                        GeneralSettings.DEFAULT,
                        LoaderSettings.builder().setAutoUpdate(true).build(),
                        DumperSettings.DEFAULT,
                        UpdaterSettings.builder().setVersioning(new BasicVersioning("file-version")).build());

                // A file without a "name" key is skipped before a Rewards object is built from it.
                if (!hasRequiredPaths(rewardDoc)) {
                    plugin.getLogger().warning("The file " + rewardFile.getName() + " is missing required paths and will be omitted.");
                    continue;
                }

                Rewards rewardObj = new Rewards(rewardDoc);

                // Duplicates are detected by the configured reward name, the key of the map.
                if (rewardsByName.containsKey(rewardObj.getName())) {
                    // Here the reward loaded earlier keeps its entry and the later file is
                    // dropped. Which file counts as earlier depends on the order listFiles
                    // returns.
                    plugin.getLogger().warning("A duplication was found and was omitted. " + rewardFile + ".");
                } else {
                    if (plugin.getConf().getBoolean("config.minimize_on_loading")) {
                        loadedRewards++;
                    } else {
                        plugin.getLogger().info("Correctly loaded reward " + rewardObj.getName() + ".");
                    }
                    addReward(rewardObj);
                }

            } catch (IOException e) {
                // Wrapping the exception ends the loop, so the rewards loaded before this file
                // stay in the map and the ones after it are never read.
                throw new RuntimeException(e);
            }
        }

        // The counters only rise when this flag is on, so the totals are printed only in that
        // mode.
        if (plugin.getConf().getBoolean("config.minimize_on_loading")) {
            plugin.getLogger().info("Total reward loaded: " + loadedRewards);
            plugin.getLogger().info("Total playtime loaded: " + loadedPlaytimeRewards);
            plugin.getLogger().info("Total streak loaded: " + loadedStreakRewards);
        }
    }

    /**
     * "name" is the only key checked; any other key a Rewards object needs is not checked here.
     */
    private boolean hasRequiredPaths(YamlDocument rewardDoc) {
        return rewardDoc.contains("name");
    }


    /**
     * maxPage only grows here; loadRewards sets it back to 1 first, so it keeps the highest page
     * of the rewards loaded.
     */
    public void addReward(Rewards reward) {
        // An existing entry with the same name is replaced. loadRewards checks for duplicates
        // first, but a direct caller of this method overwrites without a warning.
        rewardsByName.put(reward.getName(), reward);
        // Example: rewards on pages 2, 5 and 3 leave maxPage at 5. Rewards whose pages are all 0
        // leave it at 1.
        if (reward.getPage() > maxPage) {
            maxPage = reward.getPage();
        }
    }

    public TheRewards getPlugin() {
        return plugin;
    }

    /**
     * Returns the live map, so a caller that adds entries here bypasses addReward and maxPage is
     * not updated.
     */
    public HashMap<String, Rewards> getRewards() {
        return rewardsByName;
    }

    public HashMap<Integer, PlayTime> getPlaytimeRewards() {
        return playtimeRewards;
    }

    public HashMap<Integer, Streak> getStreakRewards() {
        return streakRewards;
    }

    public int getMaxPage() {
        return maxPage;
    }

    /**
     * Stays 0 until loadRewards finds at least one numeric day.
     */
    public int getMaxStreakDay() {
        return maxStreakDay;
    }
}
