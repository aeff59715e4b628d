/*
 * Moves reward progress from one stored player to another: streak values, claimed playtime
 * entries, claimed reward data, or all three. executeArgument looks up both players
 * asynchronously, with the second lookup nested inside the first one's callback. It then applies
 * the chosen transfer helper, which copies the source's values to the target and resets the
 * source, puts both records back into the database's players map and saves them. The command
 * returns before the lookups finish, so all feedback arrives as messages from the callbacks.
 */
package selvarel.us.therewards.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.utilities.PluginUtils;

public class TransferCommand implements CommandArg {

    private final TheRewards plugin = TheRewards.getInstance();

    private static final String TRANSFER_PERMISSION = "therewards.transfer";

    @Override
    public List<String> getNames() {
        return Collections.singletonList("transfer");
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute() {
        return Arrays.asList(TRANSFER_PERMISSION);
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args) {
        // Usage is checked before the permission, so a sender with too few arguments sees the
        // usage message even without permission.
        if (args.length < 3) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.TRANSFER_USAGE", plugin.getLang());
            return true;
        }

        if (!PluginUtils.hasPermission(sender, TRANSFER_PERMISSION)){
            return true;
        }

        String transferType = args[1];
        String nameOne = args[2];
        // args[3] is the target; with only three arguments the usage message is sent again below.
        String nameTwo = args.length > 3 ? args[3] : null;

        if (nameTwo == null){
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.TRANSFER_USAGE", plugin.getLang());
            return true;
        }

        // Lookup is by name; a null result ends the transfer with a not-found message naming the
        // missing player.
        plugin.getDatabase().getPlayerData(nameOne).thenAccept(playerDataOne -> {
            if (playerDataOne == null) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.TRANSFER_DATA_NOT_FOUND", plugin.getLang(), nameOne);
                return;
            }

            plugin.getDatabase().getPlayerData(nameTwo).thenAccept(playerDataTwo -> {
                if (playerDataTwo == null) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.TRANSFER_DATA_NOT_FOUND", plugin.getLang(), nameTwo);
                    return;
                }

                // A player named as both source and target would have their data merged into itself
                // and then cleared, so that is turned away with the usage message.
                if (playerDataOne.getUuid().equals(playerDataTwo.getUuid())) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.TRANSFER_USAGE", plugin.getLang());
                    return;
                }

                // An unknown type returns before any helper runs or anything is saved, so neither
                // record changes.
                switch (transferType.toLowerCase()) {
                    case "all":
                        transferAll(playerDataOne, playerDataTwo);
                        break;
                    case "streak":
                        transferStreak(playerDataOne, playerDataTwo);
                        break;
                    case "playtime":
                        transferPlayTime(playerDataOne, playerDataTwo);
                        break;
                    case "rewards":
                        transferRewards(playerDataOne, playerDataTwo);
                        break;
                    default:
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.TRANSFER_USAGE", plugin.getLang());
                        return;
                }

                // The saves below are given only UUIDs, so both changed records are placed in the
                // players map first.
                plugin.getDatabase().players.put(playerDataTwo.getUuid(), playerDataTwo);
                plugin.getDatabase().players.put(playerDataOne.getUuid(), playerDataOne);

                plugin.getDatabase().savePlayerData(playerDataTwo.getUuid());
                plugin.getDatabase().savePlayerData(playerDataOne.getUuid());

                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.TRANSFER", plugin.getLang(), transferType, nameOne, nameTwo);
            }).exceptionally(e -> {
                e.printStackTrace();
                return null;
            });

        }).exceptionally(e -> {
            e.printStackTrace();
            return null;
        });

        return true;
    }

    private void transferAll(PlayerRewardData playerOne, PlayerRewardData playerTwo) {
        transferRewards(playerOne, playerTwo);
        transferPlayTime(playerOne, playerTwo);
        transferStreak(playerOne, playerTwo);
    }

    private void transferStreak(PlayerRewardData playerDataOne, PlayerRewardData playerDataTwo) {
        // The target's streak, highest streak and claim value are overwritten, not added to, e.g.
        // a source streak of 5 over a target streak of 9 leaves the target at 5.
        playerDataTwo.getStreakData().setStreak(playerDataOne.getStreakData().getStreak());
        playerDataTwo.getStreakData().setStreakHigh(playerDataOne.getStreakData().getStreakHigh());
        playerDataTwo.getStreakData().setClaim(playerDataOne.getStreakData().getClaim());

        // The source is reset to a streak and high of 1 and a claim of 0.
        playerDataOne.getStreakData().setStreak(1);
        playerDataOne.getStreakData().setStreakHigh(1);
        playerDataOne.getStreakData().setClaim(0L);
    }

    private void transferPlayTime(PlayerRewardData playerDataOne, PlayerRewardData playerDataTwo) {
        // The target takes the source's claimed set object itself, and the source gets a new empty
        // set so the two no longer share it.
        playerDataTwo.getPlayTimeData().setClaimed(playerDataOne.getPlayTimeData().getClaimed());

        playerDataOne.getPlayTimeData().setClaimed(new HashSet<>());
    }

    private void transferRewards(PlayerRewardData playerDataOne, PlayerRewardData playerDataTwo) {
        // putAll keeps target entries whose keys the source lacks and replaces those with matching
        // keys; the source map is emptied afterwards.
        playerDataTwo.getRewardsData().putAll(playerDataOne.getRewardsData());

        playerDataOne.getRewardsData().clear();
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> tabCompletions = new ArrayList<>();
        List<String> onlinePlayers = new ArrayList<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            onlinePlayers.add(player.getName());
        }

        if (args.length == 2) {
            List<String> types = Arrays.asList("all", "streak", "playtime", "rewards");
            StringUtil.copyPartialMatches(args[1], types, tabCompletions);
        } else if (args.length == 3) {
            StringUtil.copyPartialMatches(args[2], onlinePlayers, tabCompletions);
        } else if (args.length == 4) {
            // Drops the typed source name from the target suggestions; remove matches the exact
            // string, so case must agree.
            onlinePlayers.remove(args[2]);
            StringUtil.copyPartialMatches(args[3], onlinePlayers, tabCompletions);
        }

        Collections.sort(tabCompletions);
        return tabCompletions;
    }
}
