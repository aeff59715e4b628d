/*
 * Handles the set subcommand, which overwrites a player's stored streak, highest streak or play
 * time with a given number. executeArgument checks permission and argument count, parses the
 * value, then branches on the type. The streak types load the player's record from the plugin
 * database asynchronously, change it, cache it and save it. The playtime type adjusts the server's
 * play-one-minute statistic for that player. tabComplete suggests the types, online player names
 * and small numbers for the matching argument positions.
 */
package selvarel.us.therewards.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.utilities.PluginUtils;

public class SetCommand implements CommandArg {
    private final TheRewards plugin = TheRewards.getInstance();
    private static final String PERMISSION = "therewards.set";

    @Override
    public List<String> getNames() {
        return Collections.singletonList("set");
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute() {
        return Arrays.asList(PERMISSION);
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args) {
        if(!PluginUtils.hasPermission(sender, PERMISSION)) return true;
        // args[0] is the subcommand name itself, so a full call needs four entries: set, type,
        // player and value, e.g. set streak <player> 5.
        if(args.length < 4) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SET_USAGE", plugin.getLang());
            return true;
        }

        String type = args[1].toLowerCase();
        String playerName = args[2];
        int value;

        try {
            // Only whole numbers in int range are accepted; negative numbers parse and are passed
            // on unchanged.
            value = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SET_INVALID_VALUE", plugin.getLang());
            return true;
        }

        if (type.equals("streakhigh") || type.equals("streak")) {
            // The lookup is by name and completes later, so the replies below are sent from the
            // callback after executeArgument has already returned.
            plugin.getDatabase().getPlayerData(playerName).thenAccept(data -> {
                if(data == null) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SET_INVALID_DATA", plugin.getLang(), playerName);
                    return;
                }

                if(type.equals("streakhigh"))  data.getStreakData().setStreakHigh(value);
                else data.getStreakData().setStreak(value);

                // savePlayerData receives only the UUID, so the edited object is put into the
                // players map before it is called.
                plugin.getDatabase().players.put(data.getUuid(), data);
                plugin.getDatabase().savePlayerData(data.getUuid());
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SET_STREAK", plugin.getLang(), playerName, type, value);
            }).exceptionally(ex -> {
                ex.printStackTrace();
                return null;
            });
        } else if (type.equals("playtime")) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            if(offlinePlayer == null || !offlinePlayer.hasPlayedBefore()) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SET_INVALID_DATA", plugin.getLang(), playerName);
                return true;
            }

            // PLAY_ONE_MINUTE is counted in ticks; dividing by 1200 (20 ticks per second times 60)
            // gives whole minutes and drops any remainder.
            int currentPlayTime = offlinePlayer.getStatistic(Statistic.PLAY_ONE_MINUTE) / 1200;
            int timeDifferenceInMinutes = value - currentPlayTime;
            // Example: 36000 stored ticks is 30 minutes, so a value of 45 gives a difference of 15
            // minutes and 18000 ticks are added; a value of 20 gives -10 minutes and 12000 ticks
            // are removed.
            int timeDifferenceInTicks = timeDifferenceInMinutes * 20 * 60; // Convertir a ticks

            // The sign picks between increment and decrement, which both take a positive amount; a
            // zero difference leaves the statistic untouched.
            if(timeDifferenceInTicks > 0)
                offlinePlayer.incrementStatistic(Statistic.PLAY_ONE_MINUTE, timeDifferenceInTicks);
            else if(timeDifferenceInTicks < 0)
                offlinePlayer.decrementStatistic(Statistic.PLAY_ONE_MINUTE, -timeDifferenceInTicks);
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SET_PLAYTIME", plugin.getLang(), playerName, value);
        } else {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SET_INVALID_TYPE", plugin.getLang(), type);
        }
        return false;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // args[0] is the subcommand, so length 2 means the type is being typed; these three names
        // match the branches in executeArgument.
        if (args.length == 2) {
            completions.add("streakhigh");
            completions.add("streak");
            completions.add("playtime");
        } else if (args.length == 3) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                completions.add(player.getName());
            }

            return org.bukkit.util.StringUtil.copyPartialMatches(args[2], completions, new ArrayList<>());
        }  else if (args.length == 4) {
            for (int i = 1; i <= 10; i++) {
                completions.add(String.valueOf(i));
            }

            return org.bukkit.util.StringUtil.copyPartialMatches(args[3], completions, new ArrayList<>());
        }
        // For length 2 this filters the type names by the partial text; for any other length the
        // list is empty, so nothing is suggested.
        return org.bukkit.util.StringUtil.copyPartialMatches(args[args.length -1], completions, new ArrayList<>());
    }
}
