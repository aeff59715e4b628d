/*
 * Gathers static helpers for colour translation, PlaceholderAPI filling, message sending with
 * numbered replacements, permission checks that report a denial, and requirement checks.
 * isUnlocked and getRequirementsLore both use isMet. isMet fills both sides through setPAPI and
 * compares them as numbers, falling back to text when either side is not numeric. The shared Gson
 * instance is handed out through getGson.
 */
package selvarel.us.therewards.libs.theAPI.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Text, permission and requirement helpers shared by the plugin.
 */
public final class Utils {
    private static final Gson GSON = new Gson();
    /**
     * The & is optional, so a bare "#a1b2c3" in text is also turned into a colour.
     */
    private static final Pattern HEX = Pattern.compile("&?#([A-Fa-f0-9]{6})");

    private Utils() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Turns "&#RRGGBB" (or "#RRGGBB") and "&" colour codes into section-sign colours; MiniMessage
     * tags are left as they are.
     */
    public static String translate(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HEX.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            // Example: "&#FF0000" becomes the section sign and "x", then the section sign before
            // each of F, F, 0, 0, 0, 0, which is 14 characters in all.
            StringBuilder hex = new StringBuilder(ChatColor.COLOR_CHAR + "x");
            for (char c : matcher.group(1).toCharArray()) {
                hex.append(ChatColor.COLOR_CHAR).append(c);
            }
            // quoteReplacement keeps $ and backslashes in the built text from being read as group
            // references.
            matcher.appendReplacement(builder, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(builder);
        // Hex codes are expanded first, so their own & is consumed before the & codes are
        // translated.
        return ChatColor.translateAlternateColorCodes('&', builder.toString());
    }

    /**
     * Fills PlaceholderAPI placeholders when PlaceholderAPI is installed.
     */
    public static String setPAPI(Player player, String text) {
        // Without PlaceholderAPI the text comes back unchanged, placeholders and all.
        if (text == null || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    public static void sendMessage(CommandSender sender, String message, String commandName, String shortenedName, Object... replacements) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // {1} takes the first replacement, {2} the second and so on; "{1} has {2}" with ("home",
        // 5) gives "home has 5".
        for (int i = 0; i < replacements.length; i++) {
            message = message.replace("{" + (i + 1) + "}", String.valueOf(replacements[i]));
        }
        // String.valueOf turns a null name into the text "null" instead of throwing.
        message = message.replace("{cmd}", String.valueOf(commandName)).replace("{shortenedcmd}", String.valueOf(shortenedName));
        sender.sendMessage(translate(message));
    }

    public static void sendRawMessage(Player player, String message, String commandName, String shortenedName, Object... replacements) {
        // A Player is a CommandSender, so this gets the same handling as sendMessage, including
        // colour translation.
        sendMessage(player, message, commandName, shortenedName, replacements);
    }

    /**
     * True when the sender holds any of the permissions; otherwise the sender gets the message and
     * the console the logger line, where {1} is the sender's name and {2} the first permission.
     */
    public static boolean hasPermission(CommandSender sender, String message, String loggerMessage, String... permissions) {
        for (String permission : permissions) {
            // Null permissions are skipped; with no permissions passed, nobody passes.
            if (permission != null && sender.hasPermission(permission)) {
                return true;
            }
        }
        if (message != null && !message.isEmpty()) {
            // The denial message is sent as given, without the colour translation that sendMessage
            // applies.
            sender.sendMessage(message);
        }
        if (loggerMessage != null && !loggerMessage.isEmpty()) {
            // Example: "{1} lacked {2}" for sender "Admin" and first permission "rewards.claim"
            // gives "Admin lacked rewards.claim".
            Bukkit.getConsoleSender().sendMessage(loggerMessage.replace("{1}", sender.getName()).replace("{2}", String.valueOf(permissions[0])));
        }
        return false;
    }

    /**
     * True when every requirement is met (so the reward is unlocked); no requirements count as
     * met.
     */
    public static boolean isUnlocked(List<Map<String, Object>> requirements, Player player) {
        if (requirements == null) {
            // A missing list counts as met; an empty list also passes, because allMatch is true on
            // an empty stream.
            return true;
        }
        return requirements.stream().allMatch(requirement -> isMet(requirement, player));
    }

    /**
     * One line per requirement: its success or fail text. With obfuscation on, a requirement that
     * is not met shows the obfuscation message instead of its fail text.
     */
    public static List<String> getRequirementsLore(List<Map<String, Object>> requirements, Player player, boolean hideEmptyLines, boolean obfuscateUnreachable, String obfuscateMessage) {
        List<String> lines = new ArrayList<>();
        // Unlike isUnlocked, this method does not handle a null list.
        for (Map<String, Object> requirement : requirements) {
            boolean met = isMet(requirement, player);
            Object line = met ? requirement.get("success") : obfuscateUnreachable ? obfuscateMessage : requirement.get("fail");
            if (line == null || line.toString().isEmpty()) {
                // A missing or empty text adds a blank line unless hideEmptyLines is set, so by
                // default the lore keeps one line per requirement.
                if (!hideEmptyLines) {
                    lines.add("");
                }
                continue;
            }
            // Placeholders are filled before colours are translated.
            lines.add(translate(setPAPI(player, line.toString())));
        }
        return lines;
    }

    private static boolean isMet(Map<String, Object> requirement, Player player) {
        // A missing key becomes the text "null", which fails numeric parsing and takes the
        // text-comparison path.
        String actual = String.valueOf(setPAPI(player, String.valueOf(requirement.get("placeholder")))).trim();
        String expected = String.valueOf(setPAPI(player, String.valueOf(requirement.get("value")))).trim();
        String condition = String.valueOf(requirement.get("condition")).trim();
        try {
            double left = Double.parseDouble(actual);
            double right = Double.parseDouble(expected);
            // Any condition not listed, including a missing one, compares the numbers for
            // equality; "5.0" against "5" is equal.
            return switch (condition) {
                case ">=" -> left >= right;
                case "<=" -> left <= right;
                case ">" -> left > right;
                case "<" -> left < right;
                case "!=" -> left != right;
                default -> left == right;
            };
        } catch (NumberFormatException e) {
            // Text comparison ignores case, and only "==" and "!=" can pass; ">=" with "abc" on
            // both sides is false.
            boolean equal = actual.equalsIgnoreCase(expected);
            return condition.equals("!=") ? !equal : condition.equals("==") && equal;
        }
    }
}
