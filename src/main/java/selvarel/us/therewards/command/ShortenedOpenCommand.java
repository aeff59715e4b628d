/*
 * Handles a command that either opens the paged rewards menu or, with a claim subcommand, claims
 * one named reward directly. Both paths first turn away console senders and players in disabled
 * worlds. The claim path is governed only by the settings under subcommands.claim (enabled,
 * aliases, need_permissions, permission) and reuses RewardButton's click handling. The plain path
 * checks the command's own permission and opens a PagedMenu at page 1. Tab completion reads the
 * same subcommand settings, so it offers only what the sender could run.
 */
package selvarel.us.therewards.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.AbstractCommand;
import selvarel.us.therewards.menu.PagedMenu;
import selvarel.us.therewards.utilities.PluginUtils;
import selvarel.us.therewards.utilities.menu.buttons.RewardButton;

public class ShortenedOpenCommand extends AbstractCommand {

    private final TheRewards plugin = TheRewards.getInstance();

    public ShortenedOpenCommand(String label, String description, String usageMessage, List<String> aliases ) {
        super(label, description, usageMessage, aliases);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SHORTENED_OPEN_CONSOLE", plugin.getLang());
            return true;
        }

        if (plugin.getConf().getStringList("config.disable_worlds").contains(player.getWorld().getName())) {
            PluginUtils.sendMessage(player, "MESSAGES.COMMANDS.NO_USAGE_IN_WORLD", plugin.getLang());
            return true;
        }

        // The claim branch is tried before the command's own permission check, so claiming needs
        // only the claim permission; any other first argument falls through and opens the menu.
        if (args.length >= 1 && matchesSubcommand("claim", args[0])) {
            // Without an enabled value, claim counts as disabled and the command ends silently.
            if (!isClaimEnabled("claim")) {
                return true;
            }

            if (hasNoPermission(player, "claim")) {
                return true;
            }

            // Example: "claim" with no reward name sends the usage message filled with the
            // command's name.
            if (args.length < 2) {
                PluginUtils.sendMessage(player, "MESSAGES.COMMANDS.CLAIM_USAGE", plugin.getLang(), command.getName());
                return true;
            }

            String rewardName = args[1];
            // The lookup is exact and case-sensitive, unlike tab completion, which matches
            // prefixes ignoring case.
            if (!plugin.getRewardsManager().getRewards().containsKey(rewardName)) {
                PluginUtils.sendMessage(player, "MESSAGES.COMMANDS.CLAIM_NOT_FOUND", plugin.getLang());
                return true;
            }

            RewardButton rewardButton = new RewardButton(
                    rewardName,
                    plugin.getRewardsManager().getRewards().get(rewardName),
                    plugin.getRewardsManager().getRewards().get(rewardName).getPage()
            );

            // Runs the same click handling a menu button would, passing slot 0, a null click type
            // and hotbar button 0 because no inventory event exists here.
            rewardButton.clicked(player, 0, null, 0);
            return true;
        }

        boolean needPermissions = plugin.getConf().getBoolean("config.command.shortened_open_command.need_permissions");
        String permission = plugin.getConf().getString("config.command.shortened_open_command.permission");
        if (needPermissions && !PluginUtils.hasPermission(player, permission)) {
            return true;
        }

        new PagedMenu(player).setPage(1);

        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.SHORTENED_OPEN", plugin.getLang());
        return true;
    }

    /**
     * Defaults to false, so a missing setting disables the subcommand.
     */
    private boolean isClaimEnabled(String subcommand) {
        return plugin.getConf().getBoolean(
                "config.command.shortened_open_command.subcommands." + subcommand + ".enabled",
                false
        );
    }

    /**
     * Matches the name or any configured alias ignoring case; with aliases [c], both "Claim" and
     * "C" match "claim".
     */
    private boolean matchesSubcommand(String subcommand, String arg) {
        if (arg.equalsIgnoreCase(subcommand)) {
            return true;
        }
        List<String> aliases = plugin.getConf().getStringList(
                "config.command.shortened_open_command.subcommands." + subcommand + ".aliases"
        );
        return aliases.stream().anyMatch(alias -> alias.equalsIgnoreCase(arg));
    }

    /**
     * True only when permissions are required and the player lacks the node; a missing
     * need_permissions value means no check.
     */
    private boolean hasNoPermission(Player player, String subcommand) {
        boolean needPermissions = plugin.getConf().getBoolean(
                "config.command.shortened_open_command.subcommands." + subcommand + ".need_permissions",
                false
        );
        String permission = plugin.getConf().getString(
                "config.command.shortened_open_command.subcommands." + subcommand + ".permission"
        );
        return needPermissions && !PluginUtils.hasPermission(player, permission);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: each enabled subcommand the sender may use is offered together with its
        // aliases.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (Object key : plugin.getConf()
                    .getSection("config.command.shortened_open_command.subcommands")
                    .getKeys()) {
                String subcommand = key.toString();
                String basePath = "config.command.shortened_open_command.subcommands." + subcommand;
                if (!plugin.getConf().getBoolean(basePath + ".enabled")) {
                    continue;
                }
                boolean needPermission = plugin.getConf().getBoolean(basePath + ".need_permissions");
                // Checks with the sender's own hasPermission, not the PluginUtils.hasPermission
                // used when the command runs.
                if (needPermission && !sender.hasPermission(plugin.getConf().getString(basePath + ".permission"))) {
                    continue;
                }
                completions.add(subcommand);
                completions.addAll(plugin.getConf().getStringList(basePath + ".aliases"));
            }
            return filterByPrefix(completions, args[0]);
        }

        // Second argument after claim or one of its aliases: reward names are offered under the
        // same enabled and permission rules as running claim.
        if (args.length == 2 && matchesSubcommand("claim", args[0])) {
            if (!isClaimEnabled("claim")) {
                return Collections.emptyList();
            }
            if (plugin.getConf().getBoolean("config.command.shortened_open_command.subcommands.claim.need_permissions")
                    && !sender.hasPermission(plugin.getConf().getString("config.command.shortened_open_command.subcommands.claim.permission"))) {
                return Collections.emptyList();
            }
            List<String> rewardNames = new ArrayList<>(plugin.getRewardsManager().getRewards().keySet());
            return filterByPrefix(rewardNames, args[1]);
        }

        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix filter that keeps the input order; options [claim, c] with prefix
     * "CL" give [claim], and an empty prefix keeps them all.
     */
    private List<String> filterByPrefix(List<String> options, String prefix) {
        List<String> filtered = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(prefix.toLowerCase())) {
                filtered.add(option);
            }
        }
        return filtered;
    }

}
