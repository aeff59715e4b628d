/*
 * Lets a sender make a player receive a configured reward or a streak day's actions outside the
 * normal claim flow. executeArgument expects forceclaim, the kind, an online player's name and a
 * reward key or day number, and validates each in turn. It then fires the matching cancellable
 * claim event and runs the actions through the plugin's action executor. Streak days also get
 * {day} filled into their actions by claimStreak.
 */
package selvarel.us.therewards.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.events.PlayerClaimRewardsEvent;
import selvarel.us.therewards.api.events.PlayerClaimStreakEvent;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.manager.rewards.Rewards;
import selvarel.us.therewards.manager.streak.Streak;
import selvarel.us.therewards.utilities.PluginUtils;

public class ForceClaimCommand implements CommandArg{

    private final TheRewards plugin = TheRewards.getInstance();

    /**
     * Used both by getPermissionsToExecute and by the check at the top of executeArgument, so the
     * two always name the same node.
     */
    private static final String FORCE_CLAIM_PERMISSION = "therewards.forceclaim";

    @Override
    public List<String> getNames() {
        return Collections.singletonList("forceclaim");
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute() {
        return Arrays.asList(FORCE_CLAIM_PERMISSION);
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args) {
        if (!PluginUtils.hasPermission(sender, FORCE_CLAIM_PERMISSION)) {
            return true;
        }

        // args[0] is the subcommand name, so forceclaim reward <player> <key> is the shortest
        // valid form, with four elements.
        if (args.length < 4){
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM_USAGE", plugin.getLang());
            return true;
        }

        String type = args[1];

        if (!type.equalsIgnoreCase("streak") && !type.equalsIgnoreCase("reward")){
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM_INVALID", plugin.getLang());
            return true;
        }

        String playerName = args[2];
        // Bukkit.getPlayer matches online players by name, so an offline player yields null and
        // stops here.
        Player player = Bukkit.getPlayer(playerName);

        // Validate player is online
        if (player == null || !player.isOnline()) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM_NO_PLAYER", plugin.getLang());
            return true;
        }

        // Process the claim based on type
        if (type.equalsIgnoreCase("streak")) {
            int day;
            try {
                // The day must be a plain integer; the [Day] hint from tab completion fails
                // parsing here.
                day = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM_INVALID_VALUE", plugin.getLang());
                return true;
            }

            // get returns null for a day with no configured streak, which claimStreak reports;
            // this branch sends no success message of its own to the sender.
            claimStreak(player, sender, plugin.getRewardsManager().getStreakRewards().get(day), day);
        } else {
            String rewardName = args[3];

            // Reward keys are matched exactly, case included, against the configured rewards map.
            if (!plugin.getRewardsManager().getRewards().containsKey(rewardName)) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM_INVALID_REWARD", plugin.getLang());
                return true;
            }

            Rewards reward = plugin.getRewardsManager().getRewards().get(rewardName);

            PlayerClaimRewardsEvent event = new PlayerClaimRewardsEvent(player, reward);
            Bukkit.getPluginManager().callEvent(event);
            // A listener cancelling the event stops the claim without any message to the sender.
            if (event.isCancelled()){
                return true;
            }

            plugin.getActionExecutor().finalExecuteActions(player, reward.getActionsOnClaim());

            // The confirmation echoes the raw fourth argument as the reward name.
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM", plugin.getLang(), playerName, args[3]);
        }

        return true;
    }

    /**
     * Runs the actions of the configured streak day (inventories.streak.rewards.days), filling
     * {day} into them.
     */
    private void claimStreak(Player player, CommandSender sender, Streak streak, int claimDay){
        if (streak == null){
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM_INVALID_STREAK", plugin.getLang());
            return;
        }

        List<String> streakActions = streak.getActions();
        // A day loaded without actions holds null, so an unknown day and a day with no actions get
        // the same message.
        if (streakActions == null || streakActions.isEmpty()){
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.FORCE_CLAIM_INVALID_STREAK", plugin.getLang());
            return;
        }

        // The event carries only the player and the day number, not the Streak object.
        PlayerClaimStreakEvent event = new PlayerClaimStreakEvent(player, claimDay);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()){
            return;
        }

        Map<String, String> placeholder = new HashMap<>();
        // Every {day} in the actions is replaced with the forced day, e.g. forcing day 3 turns
        // {day} into 3.
        placeholder.put("{day}", String.valueOf(claimDay));
        plugin.getActionExecutor().finalExecuteActions(player, streakActions, placeholder);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> tabCompletions = new ArrayList<>();

        if (args.length == 2) {
            tabCompletions.add("reward");
            tabCompletions.add("streak");
        } else if (args.length == 3){
            for (Player player : Bukkit.getOnlinePlayers()) {
                tabCompletions.add(player.getName());
            }
            // The name list is filtered by args[2] and returned early; the other branches fall
            // through to the shared filter below, which uses the last argument.
            return StringUtil.copyPartialMatches(args[2], tabCompletions, new ArrayList<>());
        } else if (args.length == 4){

            if ("reward".equalsIgnoreCase(args[1])) {
                tabCompletions.addAll(plugin.getRewardsManager().getRewards().keySet());
            } else if ("streak".equalsIgnoreCase(args[1])) {
                // [Day] is a hint only; choosing it fails the integer parse in executeArgument.
                tabCompletions.addAll(Arrays.asList("1", "2", "3", "[Day]"));
            }
        }

        return StringUtil.copyPartialMatches(args[args.length - 1], tabCompletions, new ArrayList<>());
    }
}
