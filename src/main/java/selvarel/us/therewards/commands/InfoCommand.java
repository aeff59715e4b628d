/*
 * Shows a player's stored reward, streak and playtime records to the sender. executeArgument
 * checks the permission and the argument count, then asks the database for the player's data by
 * name. All output happens in a callback once that lookup completes, so the method returns before
 * any message is sent. The optional third argument picks one section: all, streak, playtime or a
 * single reward name. Without it every section is shown, and one invalid-data notice is added if
 * any section is missing. tabComplete suggests online player names, then the section keywords plus
 * configured reward names.
 */
package selvarel.us.therewards.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.RewardData;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.utilities.PluginUtils;

public class InfoCommand implements CommandArg
{
    // Permission: therewards.info
    private static final String PERMISSION = "therewards.info";
    private final TheRewards plugin;

    public InfoCommand()
    {
        this.plugin = TheRewards.getInstance();
    }

    @Override
    public List<String> getNames()
    {
        return Collections.singletonList("info");
    }

    @Override
    public boolean allowNonPlayersToExecute()
    {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute()
    {
        return Arrays.asList(PERMISSION);
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args)
    {
        // Without the permission this returns true and sends nothing from here.
        if (!PluginUtils.hasPermission(sender, PERMISSION)) return true;
        // Accepts exactly two or three elements, e.g. info Steve or info Steve streak; anything
        // else sends usage and still returns true.
        if (args.length < 2 || args.length > 3)
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_USAGE", plugin.getLang());
            return true;
        }

        String playerName = args[1];

        // The lookup is asynchronous; the lambda runs when the future completes, and a null result
        // means nothing is stored for that name.
        plugin.getDatabase().getPlayerData(playerName).thenAccept(data ->
        {
            if (data == null)
            {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_INVALID_DATA", plugin.getLang(), args[1]);
                return;
            }

            if (args.length == 3)
            {
                String infoType = args[2];
                // The keywords are matched ignoring case and tested before reward names, so a
                // reward whose name equals all, streak or playtime is reached only through these
                // sections.
                if (infoType.equalsIgnoreCase("all"))
                {
                    // Si se especifica "all", mostrar toda la información
                    if (data.getRewardsData().isEmpty())
                    {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_INVALID_DATA", plugin.getLang(), args[1]);
                        return;
                    }

                    for (Map.Entry<String, RewardData> entry : data.getRewardsData().entrySet())
                    {
                        RewardData rewardData = entry.getValue();
                        // Remaining time is the countdown minus now: a countdown 90,000 ms in the
                        // future gives 90,000 ms, formatted by millisToLongDHMS.
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO", plugin.getLang(),
                                rewardData.getRewardName(),
                                PluginUtils.millisToLongDHMS(rewardData.getCountdown() - System.currentTimeMillis()),
                                rewardData.isOnTime(), rewardData.getTimesClaimed(),
                                rewardData.getClaimTime());
                    }
                }
                else if (infoType.equalsIgnoreCase("streak"))
                {
                    // Si se especifica "streak", mostrar información de streak
                    if (data.getStreakData() == null)
                    {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_INVALID_DATA", plugin.getLang(), args[1]);
                        return;
                    }

                    String nextReward;
                    // If the last streak claim fell on a different day the next reward is ready
                    // and shown as 0s; otherwise the wait is the time until midnight, shown as 0s
                    // when not positive.
                    if (PluginUtils.isDifferentDay(data.getStreakData().getClaim()))
                    {
                        nextReward = "0s";
                    }
                    else
                    {
                        long timeUntilMidnight = PluginUtils.getTimeUntilMidnight();
                        nextReward = timeUntilMidnight <= 0 ? "0s" : PluginUtils.millisToLongDHMS(timeUntilMidnight);
                    }

                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_STREAK", plugin.getLang(),
                            data.getStreakData().getStreak(),
                            data.getStreakData().getStreakHigh(),
                            nextReward);
                }
                else if (infoType.equalsIgnoreCase("playtime"))
                {
                    // Si se especifica "playtime", mostrar información de playtime
                    if (data.getPlayTimeData() == null)
                    {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_INVALID_DATA", plugin.getLang(), args[1]);
                        return;
                    }

                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_PLAYTIME", plugin.getLang(),
                            data.getPlayTimeData().getClaimed());
                }
                else
                {
                    // Si se especifica el nombre de una recompensa específica, mostrar esa recompensa
                    RewardData rewardData = data.getRewardsData().get(infoType);
                    // A miss sends the not-found message with the typed value, not the
                    // invalid-data one.
                    if (rewardData != null)
                    {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO", plugin.getLang(),
                                rewardData.getRewardName(),
                                PluginUtils.millisToLongDHMS(rewardData.getCountdown() - System.currentTimeMillis()),
                                rewardData.isOnTime(), rewardData.getTimesClaimed(), rewardData.getClaimTime());
                    }
                    else
                    {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_NOT_FOUND", plugin.getLang(), infoType);
                    }
                }
            }
            else
            {
                // Mostrar solo tiempo de cooldown, streak y playtime sin argumentos
                boolean isEmpty = false;
                // isEmpty is set when any section is missing, yet sections that exist are still
                // shown and one invalid-data message follows at the end. E.g. with rewards
                // present, a streak of 0 and playtime present, the reward lines and the playtime
                // line are sent, then the notice.
                if (data.getRewardsData().isEmpty())
                {
                    isEmpty = true;
                }
                else
                {
                    for (Map.Entry<String, RewardData> entry : data.getRewardsData().entrySet())
                    {
                        RewardData rewardData = entry.getValue();
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO", plugin.getLang(),
                                rewardData.getRewardName(),
                                PluginUtils.millisToLongDHMS(rewardData.getCountdown() - System.currentTimeMillis()),
                                rewardData.isOnTime(), rewardData.getTimesClaimed(), rewardData.getClaimTime());
                    }

                }
                // A streak of 0 counts as missing here, while the streak-only branch above still
                // shows it.
                if (data.getStreakData() == null || data.getStreakData().getStreak() == 0)
                {
                    isEmpty = true;
                }
                else
                {
                    String nextReward;
                    if (PluginUtils.isDifferentDay(data.getStreakData().getClaim()))
                    {
                        // This branch writes the ready value as 0, whereas the streak-only branch
                        // writes 0s.
                        nextReward = "0";
                    }
                    else
                    {
                        long timeUntilMidnight = PluginUtils.getTimeUntilMidnight();
                        nextReward = timeUntilMidnight <= 0 ? "0" : PluginUtils.millisToLongDHMS(timeUntilMidnight);
                    }

                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_STREAK", plugin.getLang(),
                            data.getStreakData().getStreak(), data.getStreakData().getStreakHigh(), nextReward);
                }
                if (data.getPlayTimeData() == null)
                {
                    isEmpty = true;
                }
                else
                {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_PLAYTIME", plugin.getLang(),
                            data.getPlayTimeData().getClaimed());
                }


                if (isEmpty) PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.INFO_INVALID_DATA", plugin.getLang(), args[1]);
            }
        }).exceptionally(ex ->
        {
            // Failures of the lookup or thrown inside the callback arrive here; they are only
            // printed, so the sender gets no reply.
            ex.printStackTrace();
            return null;
        });

        // true is returned at once, before the lookup finishes.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        List<String> completions = new ArrayList<>();

        // Second position: online player names only, so offline players with stored data are not
        // suggested; copyPartialMatches keeps names starting with the typed text, ignoring case.
        if (args.length == 2)
        {
            List<String> playerNames = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers())
            {
                playerNames.add(p.getName());
            }
            return StringUtil.copyPartialMatches(args[1], playerNames, new ArrayList<>());
        }
        else if (args.length == 3)
        {
            completions.add("all");
            completions.add("streak");
            completions.add("playtime");
            // Reward keys from the rewards manager follow the keywords, and all are filtered by
            // the typed prefix below.
            completions.addAll(plugin.getRewardsManager().getRewards().keySet());
        }

        // At any other position completions is empty, so this returns an empty list.
        return StringUtil.copyPartialMatches(args[args.length - 1], completions, new ArrayList<>());
    }
}
