/*
 * Checks for a newer release and tells permitted players about it on join. getReleaseInfo fetches
 * the latest-release JSON over HTTP in an asynchronous task. It uses openConnection to require a
 * 200 response and readResponse to collect the body, then passes one string field of it to a
 * callback. onJoin only reads the update flag and description held by TheRewards, and builds
 * clickable download links with MiniMessage when an update is flagged.
 */
package selvarel.us.therewards.listeners;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.kyori.adventure.text.minimessage.MiniMessage;
import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;

public class UpdateChecker implements Listener {
    private final TheRewards rewards;
    private final JavaPlugin plugin;
    private final String GITHUB_OWNER = "example-owner";
    private final String REPO_NAME = "TheRewards";

    public UpdateChecker(JavaPlugin plugin) {
        this.rewards = TheRewards.getInstance();
        this.plugin = plugin;
    }

    /**
     * The callback runs inside the scheduled task and only on success; every failure, from a bad
     * status to a missing key or a parse error, just logs and never calls it.
     */
    public void getReleaseInfo(String key, Consumer<String> callback) {
        if (callback == null) {
            plugin.getLogger().info("No consumer provided for update checking.");
            return;
        }
        TheAPI.getInstance().getScheduler().runTaskAsynchronously(() -> {
            try {
                // The system property therewards.release.url, when set, replaces the built-in
                // release address.
                HttpURLConnection connection = openConnection(System.getProperty("therewards.release.url", "https://api.github.com/repos/" + GITHUB_OWNER + "/" + REPO_NAME + "/releases/latest"));
                if (connection == null) {
                    return;
                }

                String response = readResponse(connection);
                if (response == null) {
                    return;
                }

                JsonObject release = JsonParser.parseString(response).getAsJsonObject();
                // Objects, arrays and JSON null are rejected as well as absent keys, because only
                // primitives convert with getAsString; numbers and booleans come back as their
                // text.
                if (!release.has(key) || !release.get(key).isJsonPrimitive()) {
                    plugin.getLogger().info("Failed to retrieve update " + key + ".");
                    return;
                }
                callback.accept(release.get(key).getAsString());
            } catch (IOException | JsonSyntaxException | NullPointerException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to check for updates: ", e);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The three link strings are spliced into one MiniMessage line below, so each keeps its
        // own click target and hover text.
        String updatePolymartMessage = Utils.translate("<blue><bold><hover:show_text:'<blue>Click to open</blue>'><click:open_url:'https://polymart.org/resource/example-plugin'>[POLYMART]</click></hover></bold></blue>");
        String updateBuiltbyBitMessage = Utils.translate("<aqua><bold><hover:show_text:'<aqua>Click to open</aqua>'><click:open_url:'https://builtbybit.com/resources/example-plugin/'>[BUILTBYBIT]</click></hover></bold></aqua>");
        String updateSpigotMessage = Utils.translate("<gold><bold><hover:show_text:'<gold>Click to open</gold>'><click:open_url:'https://www.spigotmc.org/resources/example-plugin/'>[SPIGOT]</click></hover></bold></gold>");
        if(rewards.isUpdateAvailable() && player.hasPermission("therewards.updatechecker")) {
            player.sendMessage("");
            TheRewards.getInstance().getAdventure().player(player).sendMessage(
                    MiniMessage.miniMessage().deserialize(" <white>A newer version of <dark_red><bold>TheRewards</bold> <white>is available. download it from:  " + updateSpigotMessage + " <dark_gray>» " + updateBuiltbyBitMessage + " <dark_gray>» " + updatePolymartMessage)
            );
            player.sendMessage("");
            // The update description is sent on its own line after a blank line, passed through
            // Utils.translate for its colour codes.
            player.sendMessage(Utils.translate("&8» &7" + rewards.getUpdateDescription()));
        }

    }


    private HttpURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Five-second connect and read limits stop a slow host from holding the task indefinitely;
        // getResponseCode is what actually sends the request.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        int responseCode = connection.getResponseCode();
        // Any status other than 200 closes the connection and returns null, which getReleaseInfo
        // treats as a silent stop.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            plugin.getLogger().info("Update check failed. Server responded with code: " + responseCode);
            connection.disconnect();
            return null;
        }
        return connection;
    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line breaks, so the body is joined without them, which does not
            // change how the JSON parses.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } finally {
            // The connection is closed whether reading succeeds or throws.
            connection.disconnect();
        }
    }
}
