/*
 * Handles the addons subcommand, which lists, loads, reloads and disables addons through the
 * plugin's addon manager. executeArgument checks the permission and reads the action from args[1].
 * Actions that act on one addon also read their target from args[2]. Each action is handed to a
 * private helper that calls the manager and reports the result through a language message.
 * tabComplete offers the action words at the second position, then at the third offers jar files
 * from the addons folder for load, or loaded addon names for reload and disable.
 */
package selvarel.us.therewards.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.utilities.PluginUtils;

public class AddonsCommand implements CommandArg
{
    // Permission: therewards.addons
    private static final String PERMISSION = "therewards.addons";
    /**
     * Plugin singleton captured once at construction; every helper reaches the addon manager and
     * the language messages through it.
     */
    private final TheRewards rewards;

    public AddonsCommand()
    {
        this.rewards = TheRewards.getInstance();
    }

    @Override
    public List<String> getNames()
    {
        return Collections.singletonList("addons");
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
        // args[0] is the subcommand word itself, so an action needs at least two elements, e.g.
        // ["addons", "list"].
        if (args.length < 2)
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_USAGE", rewards.getLang());
            return false;
        }

        // The action is lowercased, so LIST and List both match; an unknown action returns false
        // with no message of its own.
        switch (args[1].toLowerCase())
        {
            case "list":
                listAddons(sender);
                break;
            case "reload":
                // Single-target actions also need args[2]; without it their own usage message is
                // sent and false returned.
                if (args.length < 3)
                {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_RELOAD_USAGE", rewards.getLang());
                    return false;
                }

                reloadAddon(sender, args[2]);
                break;
            case "load":
                if (args.length < 3)
                {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_LOAD_USAGE", rewards.getLang());
                    return false;
                }
                loadAddon(sender, args[2]);
                break;
            case "reloadall":
                reloadAll(sender);
                break;
            case "disable":
                if (args.length < 3)
                {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_DISABLE_USAGE", rewards.getLang());
                    return false;
                }
                unloadAddon(sender, args[2]);
                break;
            case "disableall":
                unloadAll(sender);
                break;
            default:
                return false;
        }

        return true;
    }

    private void loadAddon(CommandSender sender, String name)
    {
        // The name is used as a file name under the addons folder of the manager's plugin, so it
        // must include the extension, e.g. MyAddon.jar, as the tab completion offers it.
        File file = new File(rewards.getAddonManager().getPlugin().getDataFolder(), "addons/" + name);
        if (!file.exists())
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_LOAD_NOT_FOUND", rewards.getLang(), name);
            return;
        }

        // Any exception from loading is caught so the command still completes; the sender sees the
        // exception message and the stack trace goes to standard error.
        try
        {
            rewards.getAddonManager().loadAddonFromJar(file);
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_LOAD", rewards.getLang(), name);
        }
        catch (Exception e)
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_LOAD_ERROR", rewards.getLang(), e.getMessage());
            e.printStackTrace();
        }
    }

    private void listAddons(CommandSender sender)
    {
        if (rewards.getAddonManager().getLoadedAddons().isEmpty())
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_LIST_EMPTY", rewards.getLang());
        }
        else
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_LIST", rewards.getLang());
            // Each name is sent raw with a leading dash, not through the language file.
            rewards.getAddonManager().getLoadedAddons().forEach(addon -> sender.sendMessage("- " + addon.getName()));
        }
    }

    private void reloadAddon(CommandSender sender, String addonName)
    {
        // The lookup by name guards the reload, so an unknown name only yields the not-found
        // message.
        if (rewards.getAddonManager().getAddon(addonName) != null)
        {
            rewards.getAddonManager().reloadAddon(addonName);
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_RELOAD", rewards.getLang(), addonName);
        }
        else
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_RELOAD_NOT_FOUND", rewards.getLang(), addonName);
        }
    }

    private void reloadAll(CommandSender sender)
    {
        rewards.getAddonManager().reloadAll();
        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_RELOADALL", rewards.getLang());
    }

    private void unloadAddon(CommandSender sender, String addonName)
    {
        // Same guard as for reload: an unknown name only produces the not-found message.
        if (rewards.getAddonManager().getAddon(addonName) != null)
        {
            rewards.getAddonManager().unloadAddon(addonName);
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_DISABLE", rewards.getLang(), addonName);
        }
        else
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_DISABLE_NOT_FOUND", rewards.getLang(), addonName);
        }
    }

    private void unloadAll(CommandSender sender)
    {
        rewards.getAddonManager().unloadAll();
        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.ADDONS_DISABLEALL", rewards.getLang());
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        // Stays empty for any position not handled below, so nothing is suggested there.
        List<String> completions = new ArrayList<>();

        // Only the action position is completed here, and only when args[0] is addons; the typed
        // prefix is lowercased, e.g. "RE" yields reload and reloadall.
        if (args.length == 2 && "addons".equalsIgnoreCase(args[0]))
        {
            // Autocompletar subcomandos
            for (String subCommand : new String[]{"list", "reload", "reloadall", "disable", "disableall", "load"})
            {
                if (subCommand.startsWith(args[1].toLowerCase()))
                {
                    completions.add(subCommand);
                }
            }
        }
        else if ((args.length == 3 && ("reload".equalsIgnoreCase(args[1]) || "load".equalsIgnoreCase(args[1]) || "disable".equalsIgnoreCase(args[1])))
                || (args.length == 4 && ("reloadall".equalsIgnoreCase(args[1]) || "disableall".equalsIgnoreCase(args[1]))))
        {
            // Autocompletar nombres de addons según el subcomando "reload" o "disable"
            List<String> addonNames = new ArrayList<>();
            if ("load".equalsIgnoreCase(args[1]))
            {
                // Listar todos los archivos .jar en el directorio addons
                File addonsFolder = new File(TheRewards.getInstance().getDataFolder(), "addons");
                // Only names ending in .jar, compared case-sensitively, are listed; listFiles
                // returns null when the folder is missing or unreadable, which the next check
                // covers.
                File[] addonFiles = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
                if (addonFiles != null)
                {
                    for (File file : addonFiles)
                    {
                        String fileName = file.getName();
                        // Both the file name and the prefix are lowercased, so capitals in either
                        // do not matter.
                        if (fileName.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                        {
                            completions.add(fileName);
                        }
                    }
                }
            }
            else
            {
                // Para otros subcomandos, usar la lista de addons cargados
                rewards.getAddonManager().getLoadedAddons().forEach(addon -> addonNames.add(addon.getName()));
                for (String addonName : addonNames)
                {
                    // Same lowercase rule as for files, so addon names with capitals match too.
                    if (addonName.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                    {
                        completions.add(addonName);
                    }
                }
            }

            // Opcional: manejar el caso de reloadall o disableall
            if ("reloadall".equalsIgnoreCase(args[1]) || "disableall".equalsIgnoreCase(args[1]))
            {
                // A fourth argument after reloadall or disableall also reaches this branch and
                // collects names, but the list is emptied here, so those actions get no
                // suggestions.
                completions.clear();
            }
        }

        return completions;
    }
}
