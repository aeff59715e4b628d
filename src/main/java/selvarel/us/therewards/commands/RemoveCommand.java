package selvarel.us.therewards.commands;

import java.io.File;
import java.nio.file.Files;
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

/**
 * Handles "remove <rewards|playtime|streak> <player> [reward|all]" and clears the chosen stored
 * data for a player.
 */
public class RemoveCommand implements CommandArg {
    private static final String REMOVE_PERMISSION = "therewards.remove";
    private final TheRewards plugin;

    public RemoveCommand() {
        this.plugin = TheRewards.getInstance();
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList("remove");
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute() {
        return Arrays.asList(REMOVE_PERMISSION);
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args) {
        // At least the action and the player name are needed before anything is looked up.
        if (args.length < 3) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_USAGE", plugin.getLang());
            return true; // Se ha ejecutado el comando, incluso si no se realiza ninguna acción válida.
        }

        if (!PluginUtils.hasPermission(sender, REMOVE_PERMISSION)) {
            return true; // Permiso denegado, se ha procesado la solicitud.
        }

        String action = args[1];
        String playerName = args[2];

        if ("rewards".equalsIgnoreCase(action)) {
            if (args.length < 4) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_REWARDS_USAGE", plugin.getLang());
                return true;
            }
            String rewardName = args[3];
            // "all" is compared without regard to case, so it is checked before the reward-file
            // lookup.
            if ("all".equalsIgnoreCase(rewardName)) {
                // The lookup is asynchronous. This method returns before the callback runs, and
                // the sender gets the result message from inside the callback.
                plugin.getDatabase().getPlayerData(playerName).thenAccept(data -> {
                    if (data == null) {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_NOT_EXIST", plugin.getLang(), playerName, "all");
                    } else {
                        data.resetRewardsOnly();
                        // The reset record goes into the cache, so its streak and play time stay.
                        plugin.getDatabase().players.put(data.getUuid(), data);
                        // The cache is updated before the save call, which receives only the UUID.
                        plugin.getDatabase().savePlayerData(data.getUuid());
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVEALL", plugin.getLang(), playerName);
                    }
                }).exceptionally(e -> { e.printStackTrace(); return null; });
            } else {
                // Aquí va la lógica para verificar si existe un archivo de configuración para la recompensa especificada
                File dataFolder = plugin.getDataFolder();
                File rewardsFolder = new File(dataFolder, "rewards");
                // Comprobamos si la carpeta y el archivo de recompensa existen
                if (!Files.exists(rewardsFolder.toPath()) || !new File(rewardsFolder, rewardName + ".yml").exists()) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_REWARDS_INVALID_VALUE", plugin.getLang(), rewardName);
                    return true; // Se procesó la solicitud, pero el archivo de recompensa no existe.
                }
                // Si el archivo existe, continúa con la lógica para remover la recompensa específica
                plugin.getDatabase().getPlayerData(playerName).thenAccept(data -> {
                    if (data == null) {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_INVALID_DATA", plugin.getLang(), playerName);
                    } else {
                        // Removing a key the player does not have changes nothing, yet the success
                        // message is still sent.
                        data.getRewardsData().remove(rewardName);
                        plugin.getDatabase().players.put(data.getUuid(), data);
                        plugin.getDatabase().savePlayerData(data.getUuid());
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_REWARDS", plugin.getLang(), rewardName, playerName);
                    }
                }).exceptionally(e -> { e.printStackTrace(); return null; });
            }
        } else if ("playtime".equalsIgnoreCase(action)) {
            plugin.getDatabase().getPlayerData(playerName).thenAccept(p -> {
                if (p == null) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_INVALID_DATA", plugin.getLang(), playerName);
                } else {
                    p.resetPlayTimeData();
                    plugin.getDatabase().players.put(p.getUuid(), p);
                    plugin.getDatabase().savePlayerData(p.getUuid());
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_PLAYTIME", plugin.getLang(), playerName);
                }
            }).exceptionally(e -> { e.printStackTrace(); return null; });
        } else if ("streak".equalsIgnoreCase(action)) {
            plugin.getDatabase().getPlayerData(playerName).thenAccept(p -> {
                if (p == null) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_INVALID_DATA", plugin.getLang(), playerName);
                } else {
                    p.resetStreakData();
                    plugin.getDatabase().players.put(p.getUuid(), p);
                    plugin.getDatabase().savePlayerData(p.getUuid());
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_STREAK", plugin.getLang(), playerName);
                }
            }).exceptionally(e -> { e.printStackTrace(); return null; });
        } else {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.REMOVE_INVALID_TYPE", plugin.getLang(), action);
        }
        // Returns true on every path, including an unknown action.
        return true; // Se ha procesado la solicitud.
    }


    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        final List<String> result = new ArrayList<>();

        // args includes the word being typed, so length 2 means the action is being completed.
        if (args.length == 2) {
            // Si estamos autocompletando el segundo argumento, sugerimos "rewards", "streak", o "playtime".
            result.add("rewards");
            result.add("streak");
            result.add("playtime");
        } else if (args.length == 3) {
            // Si estamos autocompletando el tercer argumento, sugerimos los nombres de los jugadores en línea.
            for (Player player : Bukkit.getOnlinePlayers()) {
                result.add(player.getName());
            }
        } else if (args.length == 4 && "rewards".equalsIgnoreCase(args[1])) {
            // Si estamos autocompletando el cuarto argumento y se seleccionó "rewards", sugerimos "all" y los nombres de las recompensas disponibles.
            result.add("all");
            // Reward names come from the loaded rewards map and are shown after "all".
            result.addAll(plugin.getRewardsManager().getRewards().keySet());
        }

        // Retornamos las coincidencias parciales basadas en lo que el usuario ha escrito hasta ahora.
        return StringUtil.copyPartialMatches(args[args.length - 1], result, new ArrayList<>());
    }

}
