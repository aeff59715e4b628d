/*
 * Wipes all stored reward data of one named player. executeArgument looks the player up
 * asynchronously, resets the record and puts it in the database's players map under its UUID. It
 * then saves the record and tells the sender only after the save completes. Failures of the lookup
 * or the save are printed to standard error with no reply.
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

public class RemoveAllCommand implements CommandArg
{
    // Permission: therewards.removeall
    private static final String PERMISSION = "therewards.removeall";
    private final TheRewards plugin;

    public RemoveAllCommand()
    {
        this.plugin = TheRewards.getInstance();
    }

    @Override
    public List<String> getNames()
    {
        return Collections.singletonList("removeall");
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
        if (args.length < 2)
        {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVEALL_USAGE", plugin.getLang());
            return false;
        }

        String playerName = args[1];

        plugin.getDatabase().getPlayerData(playerName).thenAccept(data ->
        {
            if (data == null)
            {
                // With nothing stored for the name, the not-exist message gets the name and the
                // word all as the reward part.
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_NOT_EXIST", plugin.getLang(), playerName, "all");
                return;
            }

            data.resetAllData();
            // The reset record is stored under its UUID in the players map before the save, which
            // is given only the UUID.
            plugin.getDatabase().players.put(data.getUuid(), data);
            plugin.getDatabase().savePlayerData(data.getUuid())
                    .thenRun(() ->  PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVEALL", plugin.getLang(), playerName))
                    .exceptionally(ex ->
                    {
                        ex.printStackTrace();
                        return null;
                    });
        }).exceptionally(ex ->
        {
            ex.printStackTrace();
            return null;
        });

        // Returns false right away, before the lookup and save finish.
        return false;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        List<String> playerNames = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers())
        {
            playerNames.add(player.getName());
        }
        // Suggests online player names starting with args[1], ignoring case.
        return StringUtil.copyPartialMatches(args[1], playerNames, new ArrayList<>());
    }
}
