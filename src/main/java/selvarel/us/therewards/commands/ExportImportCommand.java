/*
 * Handles the export and import subcommands, moving player reward data and per-player addon
 * settings between the plugin's database and JSON files in the plugin data folder. executeArgument
 * checks permissions and arguments, normalises the optional third argument to player, addon or
 * all, and hands off to exportData or importData. Each of those builds one CompletableFuture chain
 * in which the player step, if chosen, runs before the addon step, and a final stage reports
 * overall completion. A base name such as backup maps to backup_players.json and
 * backup_addons.json, and tabComplete reverses that mapping to suggest base names for import.
 */
package selvarel.us.therewards.commands;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.gson.reflect.TypeToken;

import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.utilities.PluginUtils;

public class ExportImportCommand implements CommandArg {

    private final TheRewards plugin = TheRewards.getInstance();

    @Override
    public List<String> getNames() {
        return Arrays.asList("export", "import");
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute() {
        return Arrays.asList("therewards.export", "therewards.import");
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args) {
        // Both permissions are required even though only one subcommand runs, and a sender lacking
        // either gets no usage message from this method.
        if (!PluginUtils.hasPermission(sender, "therewards.export") || !PluginUtils.hasPermission(sender, "therewards.import")) {
            return true;
        }

        // args[0] is the subcommand name itself (export or import) and args[1] the base file name,
        // so at least two arguments are needed.
        if (args.length < 2) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IE_USAGE", plugin.getLang());
            return true;
        }

        String type = args[0].toLowerCase();
        String fileName = args[1];
        // The scope argument is optional; when it is absent the default covers both data sets.
        String actionType = args.length > 2 ? args[2].toLowerCase() : "all";

        // Validate the action type
        List<String> validActionTypes = Arrays.asList("player", "addon", "all");
        // An unknown scope is not rejected but widened to all, so export backup foo writes both
        // files.
        if (!validActionTypes.contains(actionType)) {
            actionType = "all";
        }

        File dataFolder = plugin.getDataFolder();

        // type was lowercased, so EXPORT also matches; the default case is reached only when
        // args[0] is neither name.
        switch (type) {
            case "export":
                exportData(sender, fileName, actionType, dataFolder);
                break;
            case "import":
                importData(sender, fileName, actionType, dataFolder);
                break;
            default:
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IE_TYPE", plugin.getLang());
                break;
        }

        // Returns true on every path; the export or import keeps running asynchronously after this
        // method returns and reports through messages.
        return true;
    }

    /**
     * Chains the chosen steps with thenCompose so each database load begins only after the
     * previous step has finished writing its file; starting from an already completed future lets
     * either step come first or be skipped.
     */
    private void exportData(CommandSender sender, String fileName, String actionType, File dataFolder) {
        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.EXPORT_START", plugin.getLang(), fileName);
        
        // Create a CompletableFuture that will complete when all operations are done
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
        
        // Export player data if needed
        if (actionType.equals("player") || actionType.equals("all")) {
            // The loaded data is written as one JSON document, and FileWriter replaces any
            // existing file of the same name in the data folder.
            future = future.thenCompose(v -> plugin.getDatabase().loadAll().thenApply(playerData -> {
                try {
                    File playerFile = new File(dataFolder, fileName + "_players.json");
                    try (FileWriter writer = new FileWriter(playerFile)) {
                        Utils.getGson().toJson(playerData, writer);
                    }

                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.EXPORT_PLAYERS_COMPLETE", plugin.getLang(),
                            playerFile.getAbsolutePath(), playerData.size());
                } catch (IOException e) {
                    // The IOException is reported and swallowed here, so the chain still completes
                    // normally and the all-complete message is sent afterwards as well.
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.EXPORT_ERROR", plugin.getLang(), e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }));
        }

        // Export addon data if needed
        if (actionType.equals("addon") || actionType.equals("all")) {
            future = future.thenCompose(v -> plugin.getDatabase().loadSettings().thenApply(addonData -> {
                try {
                    File addonFile = new File(dataFolder, fileName + "_addons.json");
                    try (FileWriter writer = new FileWriter(addonFile)) {
                        Utils.getGson().toJson(addonData, writer);
                    }

                    // Count total addon items
                    int totalAddonItems = 0;
                    // Counts settings entries across all players, e.g. two players holding 3 and 2
                    // entries give 5, while addonData.size() reports 2.
                    for (Map<String, String> addonPlayer : addonData.values()) {
                        totalAddonItems += addonPlayer.size();
                    }

                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.EXPORT_ADDONS_COMPLETE", plugin.getLang(),
                            addonFile.getAbsolutePath(), addonData.size(), totalAddonItems);
                } catch (IOException e) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.EXPORT_ERROR", plugin.getLang(), e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }));
        }
        
        // Send completion message when all operations are done
        future.thenRun(() -> {
            // Runs only if no stage completed exceptionally; a failure not caught inside a step,
            // such as one from the database load itself, skips this and reaches the handler below.
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.EXPORT_ALL_COMPLETE", plugin.getLang(), fileName);
        }).exceptionally(e -> {
            // e is typically the CompletionException that wraps the original failure.
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.EXPORT_ERROR", plugin.getLang(), e.getMessage());
            e.printStackTrace();
            return null;
        });
    }

    /**
     * Mirrors exportData in reverse: each step reads one JSON file, parses it with Gson and saves
     * it through the database, and the addon step waits for the player save's future to finish.
     */
    private void importData(CommandSender sender, String fileName, String actionType, File dataFolder) {
        // Create a CompletableFuture that will complete when all operations are done
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
        
        // Import player data if needed
        if (actionType.equals("player") || actionType.equals("all")) {
            future = future.thenCompose(v -> {
                try {
                    File playerFile = new File(dataFolder, fileName + "_players.json");

                    // A missing file only skips this step with a message; the other step and the
                    // final completion message still run.
                    if (!playerFile.exists()) {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_INVALID", plugin.getLang(), playerFile.getName());
                        return CompletableFuture.completedFuture(null);
                    }

                    // The TypeToken keeps the full generic map type, so Gson builds
                    // PlayerRewardData values rather than plain maps.
                    Type playerDataType = new TypeToken<Map<String, PlayerRewardData>>() {}.getType();
                    Map<String, PlayerRewardData> playerDataMap;

                    try (FileReader reader = new FileReader(playerFile)) {
                        playerDataMap = Utils.getGson().fromJson(reader, playerDataType);
                    }

                    // If the file holds no JSON, Gson yields null and this size call throws, which
                    // lands in the catch below as an import error.
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_PLAYERS_START", plugin.getLang(), playerDataMap.size());
                    
                    // Returning the save's future makes the next step wait for it; when saveAll
                    // reports false, no completion message is sent for players.
                    return plugin.getDatabase().saveAll(playerDataMap).thenAccept(success -> {
                        if (success) {
                            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_PLAYERS_COMPLETE", plugin.getLang(), playerDataMap.size());
                        }
                    });
                } catch (Exception e) {
                    // Catching Exception turns read, parse and null-data failures into a message
                    // and a completed future, so one bad file does not stop the addon step.
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_ERROR", plugin.getLang(), e.getMessage());
                    e.printStackTrace();
                    return CompletableFuture.completedFuture(null);
                }
            });
        }

        // Import addon data if needed
        if (actionType.equals("addon") || actionType.equals("all")) {
            future = future.thenCompose(v -> {
                try {
                    File addonFile = new File(dataFolder, fileName + "_addons.json");

                    if (!addonFile.exists()) {
                        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_INVALID", plugin.getLang(), addonFile.getName());
                        return CompletableFuture.completedFuture(null);
                    }

                    Type addonDataType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
                    Map<String, Map<String, String>> addonDataMap;

                    try (FileReader reader = new FileReader(addonFile)) {
                        addonDataMap = Utils.getGson().fromJson(reader, addonDataType);
                    }

                    // Count total addon items
                    int totalAddonItems = addonDataMap.values().stream().mapToInt(Map::size).sum();

                    // The total counts every inner entry, e.g. {a:{x,y},b:{z}} gives 2 players and
                    // 3 items.
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_ADDONS_START", plugin.getLang(), addonDataMap.size(), totalAddonItems);
                    
                    // saveSettings receives the whole parsed map; a false result suppresses the
                    // completion message.
                    return plugin.getDatabase().saveSettings(addonDataMap).thenAccept(success -> {
                        if (success) {
                            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_ADDONS_COMPLETE", plugin.getLang(), addonDataMap.size(),
                                    totalAddonItems);
                        }
                    });
                } catch (Exception e) {
                    PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_ERROR", plugin.getLang(), e.getMessage());
                    e.printStackTrace();
                    return CompletableFuture.completedFuture(null);
                }
            });
        }
        
        // Send completion message when all operations are done
        future.thenRun(() -> {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_ALL_COMPLETE", plugin.getLang(), fileName);
        }).exceptionally(e -> {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.IMPORT_ERROR", plugin.getLang(), e.getMessage());
            e.printStackTrace();
            return null;
        });
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Suggestions depend on which argument is being typed (subcommand, base name, then scope),
        // and each list is filtered by the typed prefix.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("export", "import");
            StringUtil.copyPartialMatches(args[0], subCommands, completions);
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            if ("import".equals(subCommand)) {
                // For import command, try to list existing JSON files
                File dataFolder = plugin.getDataFolder();
                if (dataFolder.exists() && dataFolder.isDirectory()) {
                    // The filter lowercases the name, so .JSON files are listed too; the fixed
                    // five-character cut below still fits because the extension length does not
                    // change.
                    File[] jsonFiles = dataFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
                    if (jsonFiles != null) {
                        // Extract unique base names (without _players or _addons suffix)
                        Set<String> baseNames = new HashSet<>();
                        for (File file : jsonFiles) {
                            String name = file.getName();
                            // Remove .json extension
                            String baseName = name.substring(0, name.length() - 5);
                            // Remove _players or _addons suffix if present
                            if (baseName.endsWith("_players")) {
                                // Strips the eight characters of _players, e.g.
                                // backup_players.json becomes backup_players, then backup; the Set
                                // merges it with the base taken from backup_addons.json.
                                baseName = baseName.substring(0, baseName.length() - 8);
                                baseNames.add(baseName);
                            } else if (baseName.endsWith("_addons")) {
                                baseName = baseName.substring(0, baseName.length() - 7);
                                baseNames.add(baseName);
                            } else {
                                // JSON files without either suffix are still offered, under their
                                // name minus the extension.
                                baseNames.add(baseName);
                            }
                        }
                        StringUtil.copyPartialMatches(args[1], baseNames, completions);
                    }
                }
            } else if ("export".equals(subCommand)) {
                // For export, suggest common file names
                List<String> suggestions = Arrays.asList("backup", "data", "export",
                        new SimpleDateFormat("yyyyMMdd").format(new Date()));
                // The last suggestion is today's date as eight digits, year then month then day,
                // from a new SimpleDateFormat on each call.
                StringUtil.copyPartialMatches(args[1], suggestions, completions);
            }
        } else if (args.length == 3) {
            // Suggest action types
            List<String> actionTypes = Arrays.asList("player", "addon", "all");
            StringUtil.copyPartialMatches(args[2], actionTypes, completions);
        }

        // Sorting gives a stable order, since the HashSet yields base names in no fixed order.
        Collections.sort(completions);
        return completions;
    }
}
