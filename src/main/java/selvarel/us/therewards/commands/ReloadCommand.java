/*
 * Reloads the plugin, either fully or one part at a time, and reports the elapsed time to the
 * console. With no target, reloadPlugin rereads the config, language and layout files. It then
 * reloads addons, rewards, dynamic commands and the day checker, and applies the debug setting
 * from the reloaded config. A target word is mapped to a ReloadTarget constant, which reloads its
 * own subset and sends the same reload message.
 */
package selvarel.us.therewards.commands;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;
import selvarel.us.therewards.utilities.PluginUtils;

public class ReloadCommand implements CommandArg
{
    // Permission: therewards.reload
    private static final String PERMISSION = "therewards.reload";
    private final TheRewards plugin;

    public ReloadCommand()
    {
        this.plugin = TheRewards.getInstance();
    }

    @Override
    public List<String> getNames()
    {
        return Collections.singletonList("reload");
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
        if (!PluginUtils.hasPermission(sender, PERMISSION)) return true;

        // Start time in nanoseconds; the difference at the end is turned into a millisecond string
        // by nanosToMillis for the %time% placeholder.
        long now = System.nanoTime();

        if (args.length == 1)
        {
            reloadPlugin(sender);
            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&a[TheRewards] Done and reloaded %time%ms".replace("%time%", plugin.nanosToMillis(System.nanoTime() - now))));
            return true;
        }

        // Uppercased so the typed word matches a constant name, e.g. files becomes FILES.
        String reloadTarget = args[1].toUpperCase();

        try
        {
            // valueOf throws IllegalArgumentException for a word with no constant, which the catch
            // turns into a hint to the sender; the unchecked exceptions wrapping IOException in
            // the targets are not caught here.
            ReloadTarget target = ReloadTarget.valueOf(reloadTarget);
            target.reload(sender, plugin);
        }
        catch (IllegalArgumentException e)
        {
            sender.sendMessage("Subcomando no reconocido. Usa /lm reload <files|commands|rewards>");
            return true;
        }

        // Printed only when a recognised target was reloaded.
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&a[TheRewards] Done and reloaded %time%ms".replace("%time%", plugin.nanosToMillis(System.nanoTime() - now))));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        if (args.length == 2)
        {
            // Lists every target in lowercase at the second position, without filtering by what
            // was typed.
            return Arrays.stream(ReloadTarget.values()).map(Enum::name).map(String::toLowerCase).collect(Collectors.toList());
        }
        return null;
    }

    private void reloadPlugin(CommandSender sender)
    {
        try
        {
            // An IOException from any of the three file reloads is rethrown unchecked, so every
            // step after it is skipped.
            plugin.getConf().reload();
            plugin.getLang().reload();
            plugin.getLayouts().reload();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        plugin.getAddonManager().loadAddons();
        plugin.getRewardsManager().loadRewards();
        plugin.reloadDynamicCommands();
        // The day checker may be absent, in which case this step is skipped.
        if (plugin.getDayChecker() != null) plugin.getDayChecker().reload();

        // Debug output follows config.debug, off when unset, and is read after the config reload
        // so the new value applies; the minimum level is reset to NORMAL on every full reload.
        Debug.setEnabled(plugin.getConf().getBoolean("config.debug", false));
        Debug.setMinimumLevel(DebugLevel.NORMAL);
        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RELOAD", plugin.getLang());
    }

    /**
     * Each constant overrides reload with the parts it refreshes; their names are also what
     * tabComplete offers.
     */
    private enum ReloadTarget
    {
        FILES
                {
                    @Override
                    void reload(CommandSender sender, TheRewards plugin)
                    {
                        try
                        {
                            plugin.getConf().reload();
                            plugin.getLang().reload();
                            plugin.getLayouts().reload();
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(e);
                        }

                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RELOAD", plugin.getLang());
                    }
                },
        COMMANDS
                {
                    @Override
                    void reload(CommandSender sender, TheRewards plugin)
                    {
                        try
                        {
                            // The config reload shares this try with the command rebuild, so a
                            // failed config read skips the rebuild.
                            plugin.getConf().reload();
                            plugin.reloadDynamicCommands();
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(e);
                        }

                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RELOAD", plugin.getLang());
                    }
                },
        DAYCHECKER
                {
                    @Override
                    void reload(CommandSender sender, TheRewards plugin)
                    {
                        try
                        {
                            plugin.getConf().reload();
                            plugin.getLang().reload();

                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(e);
                        }
                        if (plugin.getDayChecker() != null) plugin.getDayChecker().reload();
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RELOAD", plugin.getLang());
                    }
                },
        REWARDS
                {
                    @Override
                    void reload(CommandSender sender, TheRewards plugin)
                    {
                        // Only the rewards are reloaded; the config and language files are left as
                        // they are.
                        plugin.getRewardsManager().loadRewards();
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.RELOAD", plugin.getLang());
                    }
                };

        abstract void reload(CommandSender sender, TheRewards plugin);
    }
}
