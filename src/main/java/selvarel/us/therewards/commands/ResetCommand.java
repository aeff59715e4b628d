/*
 * Handles the reset subcommand, which sets one field of a named player's stored reward or streak
 * data back to a starting value. executeArgument first checks argument count, permission, the
 * field keyword and, for rewards, the reward name, all before any data is loaded. It then requests
 * the player's data from the database. The callback changes the field, puts the record into the
 * database's players map, asks for a save and reports to the sender. tabComplete offers the same
 * keywords at each argument position, plus online player names and the configured reward names.
 */
package selvarel.us.therewards.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.utilities.PluginUtils;

public class ResetCommand implements CommandArg {
    /**
     * Permission node checked in executeArgument and also returned by getPermissionsToExecute.
     */
    private static final String RESET_PERMISSION = "therewards.reset";
    private final TheRewards plugin;

    public ResetCommand() {
        this.plugin = TheRewards.getInstance();
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList("reset");
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute() {
        return Arrays.asList(RESET_PERMISSION);
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args) {
        // args[0] is "reset", args[1] the action and args[2] the player name; usage is checked
        // before permission, so a sender without permission still sees the usage text.
        if (args.length < 3) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_USAGE", plugin.getLang());
            return true;
        }

        if (!PluginUtils.hasPermission(sender, RESET_PERMISSION)) {
            return true;
        }

        String action = args[1];
        String playerName = args[2];

        if ("rewards".equalsIgnoreCase(action)) {
            // The rewards form needs five words: reset rewards <player> <type> <reward>.
            if (args.length < 5) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_REWARDS_USAGE", plugin.getLang());
                return true;
            }
            String modifyType = args[3];
            String rewardName = args[4];
            // Keywords are compared case-insensitively here, and the switch below lowercases them,
            // so "ONTIME" matches case "ontime".
            if (!modifyType.equalsIgnoreCase("countdown") && !modifyType.equalsIgnoreCase("onTime") && !modifyType.equalsIgnoreCase("timeClaimed")) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_REWARDS_INVALID_TYPE", plugin.getLang());
                return true;
            }
            // The reward must be a key in the rewards manager's map before any player data is
            // requested.
            if (!plugin.getRewardsManager().getRewards().containsKey(rewardName)) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_REWARDS_INVALID_VALUE", plugin.getLang());
                return true;
            }
            // The rest runs in the callback once the lookup completes; executeArgument has already
            // returned true by then.
            plugin.getDatabase().getPlayerData(playerName).thenAccept(data -> {
                // A player with no reward entries at all gets the generic invalid-data message,
                // while one lacking just this reward gets the specific message naming player,
                // reward and type.
                if (data == null || data.getRewardsData().isEmpty()) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_INVALID_DATA", plugin.getLang());
                    return;
                }
                if (!data.getRewardsData().containsKey(rewardName)) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_INVALID_REWARD_DATA", plugin.getLang(), playerName, rewardName, modifyType);
                    return;
                }
                // The validation above ensures exactly one case matches, so no default branch is
                // needed.
                switch (modifyType.toLowerCase()) {
                    case "countdown":
                        data.getRewardsData().get(rewardName).setCountdown(0L);
                        break;
                    case "ontime":
                        data.getRewardsData().get(rewardName).setOnTime(false);
                        break;
                    case "timeclaimed":
                        data.getRewardsData().get(rewardName).setTimesClaimed(0);
                        break;
                }
                // savePlayerData receives only the UUID, so the changed record is put under that
                // UUID in the players map before the save is requested.
                plugin.getDatabase().players.put(data.getUuid(), data);
                plugin.getDatabase().savePlayerData(data.getUuid());
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET", plugin.getLang(), modifyType, playerName);
            }).exceptionally(ex -> {
                // Failures are only printed, so the sender gets no reply when the lookup or the
                // callback throws.
                ex.printStackTrace();
                return null;
            });
        } else if ("streak".equalsIgnoreCase(action)) {
            // The streak form needs four words: reset streak <player> <field>.
            if (args.length < 4) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_STREAK_USAGE", plugin.getLang());
                return true;
            }
            String modify = args[3];
            if (!modify.equalsIgnoreCase("countdown") && !modify.equalsIgnoreCase("currentStreak") && !modify.equalsIgnoreCase("HighStreak")){
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_STREAK_INVALID_TYPE", plugin.getLang());
                return true;
            }
            // Unlike the rewards branch, only missing data is rejected here; there is no per-entry
            // check.
            plugin.getDatabase().getPlayerData(playerName).thenAccept(data -> {
                if (data == null) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_INVALID_DATA", plugin.getLang());
                    return;
                }
                switch (modify.toLowerCase()) {
                    case "countdown":
                        // The countdown field clears the stored claim value to 0, while both
                        // streak counters below are set back to 1.
                        data.getStreakData().setClaim(0L);
                        break;
                    case "currentstreak":
                        data.getStreakData().setStreak(1);
                        break;
                    case "highstreak":
                        data.getStreakData().setStreakHigh(1);
                        break;
                }
                plugin.getDatabase().players.put(data.getUuid(), data);
                plugin.getDatabase().savePlayerData(data.getUuid());
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET", plugin.getLang(), modify, playerName);
            }).exceptionally(ex -> {
                ex.printStackTrace();return null;
            });
        } else {
            // Any action other than rewards or streak is echoed back inside the invalid-type
            // message.
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RESET_INVALID_TYPE", plugin.getLang(), action);
        }
        // True is returned on every path that reaches here, including when the async work later
        // fails.
        return true;
    }


    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        final List<String> result = new ArrayList<>();

        // args.length counts the word being typed, so a length of 2 means the action is being
        // completed.
        if (args.length == 2) {
            // El segundo argumento después de "reset" debe ser "rewards" o "streak".
            result.add("rewards");
            result.add("streak");
        } else if (args.length == 3) {
            // El tercer argumento es el nombre del jugador. Sugerimos los jugadores en línea.
            for (Player player : Bukkit.getOnlinePlayers()) {
                result.add(player.getName());
            }
        } else if (args.length == 4 && "rewards".equalsIgnoreCase(args[1])) {
            // El cuarto argumento, después de seleccionar rewards, debe ser "countdown", "onTime", o "timeClaimed".
            result.add("countdown");
            result.add("onTime");
            result.add("timeClaimed");
        } else if (args.length == 5 && "rewards".equalsIgnoreCase(args[1])) {
            // El quinto argumento es el nombre de la recompensa. Sugerimos las recompensas disponibles.
            result.addAll(plugin.getRewardsManager().getRewards().keySet());
        } else if (args.length == 4 && "streak".equalsIgnoreCase(args[1])) {
            // El cuarto argumento, después de seleccionar streak, debe ser "countdown", "currentStreak", o "HighStreak".
            result.add("countdown");
            result.add("currentStreak");
            result.add("HighStreak");
        }

        // Completamos con las coincidencias parciales para dar sugerencias precisas basadas en la entrada actual del usuario.
        return StringUtil.copyPartialMatches(args[args.length - 1], result, new ArrayList<>());
    }
}
