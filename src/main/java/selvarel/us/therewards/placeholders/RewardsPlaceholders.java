/*
 * Resolves PlaceholderAPI placeholders under the "therewards" identifier for a player, reading the
 * stored reward, streak and playtime data from the plugin database and the playtime thresholds
 * from the layouts config. onPlaceholderRequest tests the identifier against a fixed sequence of
 * prefixes and exact names, and the first one that matches produces the result. Per-reward
 * placeholders cut a fixed-length prefix off the identifier to get the reward id. Playtime
 * placeholders compare the minutes played against the configured play-minutes entries that are not
 * already in the player's claimed set.
 */
package selvarel.us.therewards.placeholders;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.data.RewardData;
import selvarel.us.therewards.menu.PlaytimeMenu;
import selvarel.us.therewards.utilities.PluginUtils;

/**
 * Placeholders for the plugin
 */
public class RewardsPlaceholders extends PlaceholderExpansion {

    /**
     * The plugin is captured once, when the expansion is constructed, so TheRewards.getInstance()
     * must already return the running plugin at that point.
     */
    private final TheRewards plugin = TheRewards.getInstance ();

    /**
     * Keeps this expansion registered when PlaceholderAPI reloads.
     *
     * @return always true
     */
    @Override
    public boolean persist () {
        return true;
    }

    /**
     * Because this is an internal class,
     * this check is not needed
     * and we can simply return {@code true}
     *
     * @return Always true since it's an internal class.
     */
    @Override
    public boolean canRegister () {
        return true;
    }

    /**
     * The name of the person who created this expansion should go here.
     *
     * @return The name of the author as a String.
     */
    @Override
    public @NotNull String getAuthor () {
        return "RewardsDev";
    }

    /**
     * The placeholder identifier should go here.
     * <br>This is what tells PlaceholderAPI to call our onRequest
     * method to obtain a value if a placeholder starts with our
     * identifier.
     *
     * @return The identifier as a String.
     */
    @Override
    public @NotNull String getIdentifier () {
        return "therewards";
    }

    /**
     * This is the version of this expansion, taken from the plugin description.
     *
     * @return The version as a String.
     */
    @Override
    public @NotNull String getVersion () {
        return plugin.getDescription().getVersion ();
    }

    /**
     * A null player or an empty identifier returns an empty string, and an identifier that matches
     * no branch returns "Error". The player's data is fetched once for every branch and may be
     * null when nothing is stored, which each branch that reads it turns into "0" or "false".
     */
    public String onPlaceholderRequest (Player p, @NotNull String identifier) {
        if (p == null) {
            return "";
        }

        if (identifier.isEmpty()) {
            return "";
        }

        final PlayerRewardData playerData = plugin.getDatabase().getPlayerData(p.getUniqueId());
        if (identifier.startsWith("player_cooldown_reward_")) {
            // 23 is the length of "player_cooldown_reward_", so "player_cooldown_reward_daily"
            // yields the id "daily".
            String rewardId = identifier.substring(23);
            if (playerData == null) return "0";
            final RewardData data = playerData.getRewardsData().get(rewardId);
            if (data == null) return "0";
            if (playerData.getRewardsData().containsKey(rewardId)) {
                long cooldown = playerData.getRewardsData().get(rewardId).getCountdown();
                // The countdown is an absolute time in epoch milliseconds, so only a deadline
                // still in the future produces a formatted remainder; a passed deadline reads as
                // "0".
                if (cooldown > System.currentTimeMillis()) {
                    return PluginUtils.millisToLongDHMS(cooldown - System.currentTimeMillis());
                } else {
                    return "0";
                }
            } else {
                return "0";
            }
        }

        if (identifier.startsWith("player_times_claimed_reward_")) {
            // 28 is the length of "player_times_claimed_reward_", so only the reward id remains.
            String rewardId = identifier.substring(28);

            if (playerData == null) {
                return "0";
            }

            final RewardData data = playerData.getRewardsData().get(rewardId);
            if (data == null) {
                return "0";
            }

            if (playerData.getRewardsData().containsKey(rewardId)) {
                return playerData.getRewardsData().get(rewardId).getTimesClaimed () + "";
            } else {
                return "0";
            }
        }

        if (identifier.startsWith("player_is_onetime_reward_")) {
            // 25 is the length of "player_is_onetime_reward_".
            String rewardId = identifier.substring(25);

            if (playerData == null) {
                return "false";
            }

            final RewardData data = playerData.getRewardsData().get(rewardId);
            if (data == null) {
                return "false";
            }

            if (playerData.getRewardsData().containsKey(rewardId)) {
                return playerData.getRewardsData().get(rewardId).isOnTime () + "";
            } else {
                return "false";
            }
        }

        if (identifier.startsWith("player_available_reward_")) {
            // 24 is the length of "player_available_reward_". Because of its trailing underscore,
            // this prefix does not match "player_available_rewards", which falls through to the
            // total count below.
            String type = identifier.substring(24);

            return PluginUtils.checkReward (p, type) + "";
        }

        // This is a prefix test, so any identifier that begins with "player_available_rewards"
        // also returns the total.
        if (identifier.startsWith("player_available_rewards")) {
            return PluginUtils.totalRewards (p) + "";
        }

        if (identifier.equals("player_max_streak")) {
            if (playerData == null) {
                return "0";
            }

            return playerData.getStreakData ().getStreakHigh () + "";
        }

        if (identifier.equals("player_current_streak")) {
            if (playerData == null) {
                return "0";
            }

            return playerData.getStreakData ().getStreak () + "";
        }

        if (identifier.startsWith("player_cooldown_streak")) {
            if (playerData == null) return "0";
            if (playerData.getStreakData () == null) return "0";
            // A last streak claim on a different day means the streak can be claimed now, so there
            // is no cooldown to show. Otherwise the wait lasts until midnight.
            if (PluginUtils.isDifferentDay (playerData.getStreakData ().getClaim ()))
                return "0";
            long cooldown = PluginUtils.getTimeUntilMidnight ();
            if (cooldown <= 0L) {
                return "0";
            }
            return PluginUtils.millisToLongDHMS (cooldown);
        }

        if (identifier.equals("player_available_streak")) {
            return plugin.getApi ().availableStreak (p.getUniqueId ()) + "";
        }

        if (identifier.equals("player_playtime_claimable_available")) {
            if (playerData == null) return "false";
            int minutesPlayed = getPlayMinutes (p);
            List<Map<?, ?>> rewards = plugin.getLayouts ().getMapList ("inventories.playtime.rewards.times");
            if (rewards == null || rewards.isEmpty ()) return "false";

            // Only play-minutes values that pass PlaytimeMenu.isNumeric are parsed. Entries
            // without a usable value drop out of every playtime calculation.
            List<Integer> times = rewards.stream ()
                    .map (m -> m.get ("play-minutes"))
                    .filter (PlaytimeMenu::isNumeric)
                    .map (o -> Integer.parseInt (o.toString ()))
                    .collect (Collectors.toList ());

            Set<Integer> claimedRewards = playerData.getPlayTimeData ().getClaimed ();

            // Thresholds 30, 60 and 120 with {30} claimed and 75 minutes played give true, because
            // 60 is unclaimed and at most 75.
            boolean hasClaimableTime = times.stream ()
                    .filter (time -> !claimedRewards.contains (time))
                    .anyMatch (time -> time <= minutesPlayed);

            return hasClaimableTime ? "true" : "false";

        }

        // The prefix match also catches the unit-suffixed identifiers handled in the switch below.
        // Any other suffix gets "0" from the default case.
        if (identifier.startsWith("player_playtime_remaining")) {
            if (playerData == null) {
                return "0";
            }

            int playTime = getPlayMinutes(p);
            final List<Map<?, ?>> rewards = plugin.getLayouts().getMapList("inventories.playtime.rewards.times");
            if (rewards == null || rewards.isEmpty()) {
                return "0";
            }

            final List<Integer> times = rewards.stream()
                    .map(m -> m.get("play-minutes"))
                    .filter(PlaytimeMenu::isNumeric)
                    .map(o -> Integer.parseInt(o.toString()))
                    .collect(Collectors.toList());

            final Set<Integer> claimedRewards = playerData.getPlayTimeData().getClaimed();

            // This takes the first unclaimed threshold in config list order, which is not
            // necessarily the smallest one.
            Optional<Integer> nextRewardTime = times.stream()
                    .filter(time -> !claimedRewards.contains(time))
                    .findFirst();

            if (nextRewardTime.isPresent()) {
                int remainingMinutes = nextRewardTime.get() - playTime;
                if (remainingMinutes <= 0) return "0";

                // With a next threshold of 120 and 45 minutes played, remainingMinutes is 75. That
                // gives 4500 seconds, 1 hour and 0 days, since the hour and day values use integer
                // division and round down.
                return switch (identifier) {
                    case "player_playtime_remaining" -> PluginUtils.millisToLongDHMS(remainingMinutes * 60000L);
                    case "player_playtime_remaining_seconds" -> String.valueOf(remainingMinutes * 60);
                    case "player_playtime_remaining_minutes" -> String.valueOf(remainingMinutes);
                    case "player_playtime_remaining_hours" -> String.valueOf(remainingMinutes / 60);
                    case "player_playtime_remaining_days" -> String.valueOf(remainingMinutes / 1440);
                    default -> "0";
                };
            } else {
                return "0";
            }
        }

        if (identifier.equals("player_playtime_claimed_count")) {
            if (playerData == null) return "0";
            if (playerData.getPlayTimeData() == null) return "0";

            // This is the size of the claimed set, so it can count claimed thresholds that the
            // layout no longer lists.
            return playerData.getPlayTimeData().getClaimed().size() + "";
        }

        if (identifier.equals("player_playtime_claimable_count")) {
            if (playerData == null) return "0";
            int playTime = getPlayMinutes (p);
            final List<Map<?, ?>> rewards = plugin.getLayouts ().getMapList ("inventories.playtime.rewards.times");
            if (rewards == null || rewards.isEmpty ()) return "0";

            final List<Integer> times = rewards.stream ()
                    .map (m -> m.get ("play-minutes"))
                    .filter (PlaytimeMenu::isNumeric)
                    .map (o -> Integer.parseInt (o.toString ()))
                    .collect (Collectors.toList ());

            final Set<Integer> claimedRewards = playerData.getPlayTimeData ().getClaimed ();

            // The result counts every unclaimed threshold already reached, unlike the true/false
            // check above, which stops at the first one. Thresholds 30, 60 and 120 with nothing
            // claimed and 90 minutes played give 2.
            long claimableCount = times.stream ()
                    .filter (time -> !claimedRewards.contains (time))
                    .filter (time -> time <= playTime)
                    .count ();

            return String.valueOf (claimableCount);
        }

        return "Error";
    }

    // The statistic is counted in ticks; 1200 ticks make one minute.
    private int getPlayMinutes(Player p) {
        // For example, 36000 ticks gives 30 minutes. Any part of a minute is dropped by the
        // integer division.
        return (int) (p.getStatistic (Statistic.PLAY_ONE_MINUTE) / 1200L);
    }
}
