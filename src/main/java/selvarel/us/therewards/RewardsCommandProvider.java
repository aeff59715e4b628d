/*
 * Gives the command framework its subcommand objects and the replies for empty input, a wrong
 * sender type and unknown subcommands; addon commands held by the main plugin instance are
 * appended after the built-in ones.
 */
package selvarel.us.therewards;

import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

import selvarel.us.therewards.commands.HelpCommand;
import selvarel.us.therewards.commands.RemoveCommand;
import selvarel.us.therewards.commands.ResetCommand;
import selvarel.us.therewards.commands.ExportImportCommand;
import selvarel.us.therewards.commands.ForceClaimCommand;
import selvarel.us.therewards.commands.TransferCommand;
import selvarel.us.therewards.commands.AddonsCommand;
import selvarel.us.therewards.commands.ReloadCommand;
import selvarel.us.therewards.commands.RemoveAllCommand;
import selvarel.us.therewards.commands.InfoCommand;
import selvarel.us.therewards.commands.SetCommand;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.commands.CommandProvider;
import selvarel.us.therewards.utilities.PluginUtils;

public class RewardsCommandProvider implements CommandProvider {

    @Override
    public void registerArguments(List<CommandArg> args) {
        args.add(new ForceClaimCommand());
        args.add(new HelpCommand());
        args.add(new InfoCommand());
        args.add(new SetCommand());
        args.add(new ReloadCommand());
        args.add(new RemoveCommand());
        args.add(new RemoveAllCommand());
        args.add(new ResetCommand());
        args.add(new TransferCommand());
        args.add(new AddonsCommand());
        args.add(new ExportImportCommand());

        List<CommandArg> addonCommands = TheRewards.getInstance().getCommandArgs();
        if (addonCommands != null) {
            args.addAll(addonCommands);
        }
    }

    @Override
    public void handleEmptyCommand(CommandSender sender, String label) {
        if (sender instanceof ConsoleCommandSender) {
            sender.sendMessage(ChatColor.RED + "You can only use /" + label + " reload or help from console.");
        } else {
            new HelpCommand().executeArgument(sender, new String[0]);
        }
    }

    @Override
    public void handleInvalidSender(CommandSender sender, String label, String argName) {
        // argName follows the label, so a label of rewards and an argument of set give /rewards
        // set in the message.
        sender.sendMessage(ChatColor.RED + "Only players can use /" + label + " " + argName);
    }

    @Override
    public void handleUnknownCommand(CommandSender sender, String input) {
        // The reply comes from the language file under the NO_SUCH_COMMAND key; the typed input is
        // not included in it.
        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.NO_SUCH_COMMAND", TheRewards.getInstance().getLang());
    }

}
