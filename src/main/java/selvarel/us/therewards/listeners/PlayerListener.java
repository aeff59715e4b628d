/*
 * Reacts to players joining and leaving. On join it makes sure the player's reward record is
 * loaded, fills in missing play-time data and refreshes a changed name, then checks the login
 * streak and optionally reminds the player of unclaimed rewards. The streak checks read the cached
 * PlayerRewardData and compare its last claim time against day boundaries and a keep window from
 * config. Depending on the result they send join messages, spare players holding the bypass
 * permission, or reset the streak and save it. On quit the player's pending action tasks are
 * cancelled and the cached record is evicted.
 */
package selvarel.us.therewards.listeners;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.events.LostStreakEvent;
import selvarel.us.therewards.api.events.ReminderReceiveEvent;
import selvarel.us.therewards.data.PlayTimeData;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.data.StreakData;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;
import selvarel.us.therewards.utilities.PluginUtils;

public class PlayerListener implements Listener {

    private final TheRewards rewards = TheRewards.getInstance();

    public PlayerListener() {}

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // The boolean tells whether a row was created for the player just now; the block below
        // runs only for a player who already had stored data.
        rewards.getDatabase().exists(player.getUniqueId(), player.getName()).thenAccept(created -> {
            // Read from the cache that exists has just filled; the code here assumes it is
            // present.
            final PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());
            // A freshly created row needs neither repair; an existing one may lack PlayTimeData or
            // hold a name from an earlier login.
            if (!created) {
                // A missing PlayTimeData is replaced with an empty set and saved at once; save
                // errors are only printed.
                if(data.getPlayTimeData() == null) {
                    data.setPlayTimeData(new PlayTimeData(new HashSet<>()));
                    rewards.getDatabase().savePlayerData(data.getUuid())
                            .exceptionally(ex -> {
                                ex.printStackTrace();
                                return null;
                            });
                }
                // Compares the stored name for this UUID with the current one and writes the new
                // name only when they differ.
                rewards.getDatabase().lookupUuid(data.getUuid().toString()).thenAccept(playerName -> {
                    if (!player.getName().equals(playerName)) {
                        rewards.getDatabase().updatePlayerValue(data.getUuid().toString(), player.getName())
                                .exceptionally(ex -> {
                                    ex.printStackTrace();
                                    return null;
                                });
                    }
                }).exceptionally(ex -> {
                    ex.printStackTrace();
                    return null;
                });
            }
            // The streak checks and the reminder are handed to the scheduler's runTask instead of
            // running inside the database callback, and they run for new and existing players
            // alike.
            TheRewards.getInstance().getScheduler().runTask(() -> {
                handlePlayerJoinForStreaks(player);
                if( rewards.getConf().getBoolean("config.rewards.notify_on_join")) {
                    notifyJoinRewards(player);
                }
            });
        }).exceptionally(ex -> {
            ex.printStackTrace();
            return null;
        });
    }

    private void notifyJoinRewards(final Player player) {
        // Nothing is sent when the player has no available rewards.
        int total = PluginUtils.totalRewards(player);
        if(total > 0) {
            List<String> commands = rewards.getLang().getStringList("MESSAGES.REWARDS.JOIN");
            if(commands == null || isWorldDisabled(player))
                return;

            // Listeners can cancel the reminder through ReminderReceiveEvent; it is fired only
            // once the message list exists and the world is enabled.
            ReminderReceiveEvent event = new ReminderReceiveEvent(player);
            Bukkit.getPluginManager().callEvent(event);

            if(event.isCancelled())
                return;

            final Map<String, String> placeholders = new HashMap<>();
            // The count, e.g. 3, replaces {available-rewards} in each configured action.
            placeholders.put("{available-rewards}", String.valueOf(total));
            rewards.getActionExecutor().finalExecuteActions( player, commands, placeholders);
        }
    }

    private boolean isWorldDisabled(final Player player) {
        // The world name must match an entry of config.disable_worlds exactly.
        return rewards.getConf().getStringList("config.disable_worlds").contains(player.getWorld().getName());
    }

    /**
     * handlePlayerJoinForStreaks calls this when notify_on_join is set and the last claim was zero
     * or on another day. It both sends the join notice and does the expiry check and reset, which
     * is why the later check in handlePlayerJoinForStreaks is skipped in that mode.
     */
    public void processStreakJoinNotification(final Player player) {
        final PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());
        if(data == null) {
            Debug.log("playerRewardData == null ", DebugLevel.NORMAL);
            return;
        }
        final StreakData streakData;
        if((streakData = data.getStreakData()) == null){
            Debug.log("streakData == null ", DebugLevel.NORMAL);
            return;
        }

        final long lastClaimTime = streakData.getClaim();
        final int currentStreak = streakData.getStreak();
        Debug.log("isDifferentDay ? " + PluginUtils.isDifferentDay(lastClaimTime), DebugLevel.NORMAL);
        Debug.log("currentStreak " + currentStreak, DebugLevel.NORMAL);
        // The plain join notice needs a streak above zero and a claim on an earlier day; it is
        // sent before, and independently of, the expiry check below.
        if( PluginUtils.isDifferentDay(lastClaimTime) && currentStreak > 0) {
            Debug.log("isDifferentDay prosess ", DebugLevel.NORMAL);
            List<String> commands = TheRewards.getInstance().getLang().getStringList("MESSAGES.STREAK.JOIN");
            if(commands == null || isWorldDisabled(player)) {
                Debug.log("itemsSection null ", DebugLevel.NORMAL);
                return;
            }
            Debug.log("executeActions ", DebugLevel.NORMAL);
            rewards.getActionExecutor().finalExecuteActions( player, commands);
        }

        // Defaults are a one-day keep window, resets enabled and streak.bypass as the permission
        // that keeps the streak.
        final int maxDaysToKeep = TheRewards.getInstance().getConf().getInt("config.streak.max_days_to_keep", 1);
        final boolean resetOnFailure = TheRewards.getInstance().getConf().getBoolean("config.streak.reset_on_failure", true);
        final String keepStreakPermission = TheRewards.getInstance().getConf().getString("config.streak.keep_streak_permission", "streak.bypass");

        // Example: a streak of 7 whose last claim is older than the keep window, with resets on,
        // leads to the bypass message or a reset; a streak of 0 is never reset.
        if (PluginUtils.hasStreakExpired(lastClaimTime, maxDaysToKeep) && resetOnFailure && currentStreak > 0) {

            // Bypass holders keep their streak untouched and only get the JOIN_BYPASS actions with
            // {streak} filled in.
            if(player.hasPermission(keepStreakPermission)) {
                Debug.log(player.getName() + " tiene permiso para no perder la racha (" + keepStreakPermission + ")", DebugLevel.NORMAL);
                List<String> commands = rewards.getLang().getStringList("MESSAGES.STREAK.JOIN_BYPASS");

                if (commands != null  && !isWorldDisabled(player)) {
                    final Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("{streak}", String.valueOf(streakData.getStreak()));
                    rewards.getActionExecutor().finalExecuteActions(player, commands, placeholders);
                }
                return;
            }

            // The event is called before the list and world checks; the reset below happens only
            // when JOIN_RESET exists, the world is enabled and no listener cancelled the event.
            LostStreakEvent lostStreakEvent = new LostStreakEvent(player, streakData);
            Bukkit.getPluginManager().callEvent(lostStreakEvent);
            List<String> commands = rewards.getLang().getStringList("MESSAGES.STREAK.JOIN_RESET");
            if (commands == null || isWorldDisabled(player)) {
                return;
            }
            if(lostStreakEvent.isCancelled()) {
                return;
            }
            Map<String, String> placeholders = new HashMap<>();
            // {failed-streak} is read before processStreakReset sets the streak to 1, so a lost
            // streak of 7 is shown as 7.
            placeholders.put("{failed-streak}", String.valueOf(streakData.getStreak()));

            rewards.getActionExecutor().finalExecuteActions(player, commands, placeholders);
            processStreakReset(player,streakData,data);
        }
    }

    /**
     * Resets the cached object to streak 1 and claim time 0, then saves it by UUID; the log line
     * is written only after the save completes, and the returned future lets callers attach error
     * handling.
     */
    public CompletableFuture<Void> processStreakReset(final Player player, final  StreakData streakData, final PlayerRewardData data) {
        streakData.setStreak(1);
        streakData.setClaim(0L);
        return TheRewards.getInstance().getDatabase().savePlayerData(data.getUuid()).thenRun( () -> {
            TheRewards.getInstance().getLogger().info("Reset streak for player: " + player.getName());
        });
    }

    public void handlePlayerJoinForStreaks(final Player player) {
        final PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());
        // Without a record or its streak data there is no streak handling at all.
        StreakData streakData = (data != null) ? data.getStreakData() : null;

        if (streakData == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long lastClaimTime = streakData.getClaim();
        Debug.log("lastClaimTime " + lastClaimTime, DebugLevel.NORMAL);
        // A claim time of 0, as left by processStreakReset, also counts as a new day here.
        if (lastClaimTime == 0 || PluginUtils.isDifferentDay(lastClaimTime)) {
            if(TheRewards.getInstance().getConf().getBoolean("config.streak.notify_on_join")){
                Debug.log("config.streak.notify_on_join" +  TheRewards.getInstance().getConf().getBoolean("config.streak.notify_on_join"), DebugLevel.NORMAL);
                Debug.log("processStreakJoinNotification ", DebugLevel.NORMAL);
                processStreakJoinNotification(player);
            }
        }


        final int maxDaysToKeep = TheRewards.getInstance().getConf().getInt("config.streak.max_days_to_keep", 1);
        final boolean resetOnFailure = TheRewards.getInstance().getConf().getBoolean("config.streak.reset_on_failure");
        final String keepStreakPermission = TheRewards.getInstance().getConf().getString("config.streak.keep_streak_permission", "streak.bypass");

        // With join notices on, the notification path above owns the reset (and its LostStreakEvent).
        if (streakData.getStreak() > 0 && PluginUtils.hasStreakExpired(lastClaimTime, maxDaysToKeep) && !TheRewards.getInstance().getConf().getBoolean("config.streak.notify_on_join")) {

            // With resets disabled an expired streak is left as is.
            if (!resetOnFailure) {
                return;
            }

            if (player.hasPermission(keepStreakPermission)) {
                Debug.log(player.getName() + " tiene permiso para no perder la racha (" + keepStreakPermission + ")", DebugLevel.NORMAL);
                return;
            }

            // The reset is started without waiting for it; save failures are only printed.
            processStreakReset(player,streakData,data).exceptionally(ex -> {
                ex.printStackTrace();
                return null;
            });
        }
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        // Queued actions for the leaving player are cancelled and the cached record is evicted; a
        // later join fills the cache again through exists.
        rewards .getActionExecutor().cancelPendingTasks(player.getUniqueId());
        rewards.getDatabase().evict(player.getUniqueId());
    }
}
