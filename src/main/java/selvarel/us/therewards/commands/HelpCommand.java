/*
 * Handles the help subcommand by sending a paginated, clickable help page built from the language
 * file. Console senders get a fixed message instead, and players need the help permission.
 * executeArgument reads an optional page number from the second argument, which defaults to 1, and
 * passes it to createHelpPage. That method slices the HELP string list into pages of ten and fills
 * in the configured command names. It also adds previous and next buttons that re-run this same
 * subcommand with the neighbouring page number.
 */
package selvarel.us.therewards.commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.utilities.PluginUtils;

public class HelpCommand implements CommandArg {
    /**
     * Permission node used both for the in-method check and for the list returned by
     * getPermissionsToExecute.
     */
    private static final String HELP_PERMISSION = "therewards.help";
    private final TheRewards plugin;

    public HelpCommand() {
        // The plugin instance is fetched once here and reused for the language file, the config
        // and the plugin description.
        this.plugin = TheRewards.getInstance();
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList("help");
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        return true;
    }

    @Override
    public List<String> getPermissionsToExecute() {
        return Arrays.asList(HELP_PERMISSION);
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] args) {
        // Non-player senders are answered with a separate console message and never reach the
        // chat-component path below.
        if (!isPlayer(sender)) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.HELP_CONSOLE", plugin.getLang());
            return true;
        }

        // Without the permission the command ends here and still reports itself as handled.
        if (!PluginUtils.hasPermission(sender, HELP_PERMISSION)) {
            return true;
        }

        // args[0] is the subcommand name itself, so a page number sits at args[1]; with none, page
        // 1 is shown.
        if (args.length < 2) {
            TextComponent helpMessage = createHelpPage(1);
            // createHelpPage returns null for an out-of-range page; with an empty HELP list
            // maxPage is 0, so even page 1 sends nothing.
            if (helpMessage != null)
                sender.spigot().sendMessage(helpMessage);
            return true;
        }

        try {
            // For example, "help 3" yields page 3, while "help abc" throws and is answered with
            // the usage message.
            int page = Integer.parseInt(args[1]);
            // Zero and negative pages get the usage message; pages above the last one pass this
            // check and are rejected inside createHelpPage.
            if (page <= 0) {
                PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.HELP_USAGE", plugin.getLang());
                return true;
            }

            TextComponent helpMessage = createHelpPage(page);
            if (helpMessage != null) {
                sender.spigot().sendMessage(helpMessage);
            } else {
                System.out.println("TextComponent null");
            }
            return false;
        } catch (NumberFormatException e) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.HELP_USAGE", plugin.getLang());
            return true;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return null;
    }

    /**
     * Creates a page of help documentation based on the specified page number.
     * Each page displays a subset of help messages, paginated according to a predefined page size.
     * Navigation buttons are added to allow users to move between pages.
     *
     * @param page the page number to display, beginning with 1.
     * @return a {@link TextComponent} containing the help documentation for the specified page, or null if the page number is out of range.
     */
    private TextComponent createHelpPage(final int page) {
        final List<String> helpMessages = this.plugin.getLang().getStringList("MESSAGES.COMMANDS.HELP");
        // Dividing by 10.0 keeps the fraction so a partial last page still counts: 23 messages
        // give 2.3, which rounds up to 3 pages.
        int maxPage = (int) Math.ceil(helpMessages.size() / 10.0); // Suponiendo un tamaño de página de 10 mensajes por página
        if (page > maxPage || page <= 0) {
            return null;
        }

        final String mainCmdName = this.plugin.getConf().getString("config.command.default.name");
        final String openCmdName = this.plugin.getConf().getString("config.command.shortened_open_command.name");
        // For page 3 of 23 messages, start is 20 and end is min(30, 23) = 23, so the page shows
        // three lines.
        int start = (page - 1) * 10; // Asumiendo que cada página tiene hasta 10 entradas
        int end = Math.min(start + 10, helpMessages.size());

        TextComponent message = new TextComponent("");
        String version = this.plugin.getDescription().getVersion();
        // The header shows the current and total page counts and the version from the plugin
        // description.
        TextComponent headerComponent = new TextComponent("======= Help Page " + page + " / " + maxPage + " =======\n The Rewards " + version + "\n \n");
        headerComponent.setColor(ChatColor.GOLD.asBungee());
        message.addExtra(headerComponent);

        for (int i = start; i < end; i++) {
            // Placeholders in each stored line are swapped for the command names read from the
            // main config.
            String line = helpMessages.get(i).replace("{cmd}", mainCmdName).replace("{shortenedcmd}", openCmdName);
            TextComponent commandComponent = new TextComponent(Utils.translate(line) + "\n");
            commandComponent.setColor(ChatColor.WHITE.asBungee());
            message.addExtra(commandComponent);
        }

        // Botones de navegación
        TextComponent navigation = new TextComponent("");
        if (page > 1) {
            TextComponent backwards = new TextComponent("<< Previous ");
            backwards.setColor(ChatColor.RED.asBungee());
            // Clicking runs "/<main command> help <page-1>", which re-enters executeArgument with
            // that page number.
            backwards.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + mainCmdName + " help " + (page - 1)));
            navigation.addExtra(backwards);
        }

        if (page < maxPage) {
            TextComponent forwards = new TextComponent("Next >>");
            forwards.setColor(ChatColor.GREEN.asBungee());
            forwards.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + mainCmdName + " help " + (page + 1)));
            // A separating space is added only when the previous button is already present, that
            // is when page > 1 and page < maxPage.
            if (navigation.getExtra() != null && !navigation.getExtra().isEmpty()) {
                navigation.addExtra(new TextComponent(" ")); // Espacio entre los botones si ambos están presentes
            }
            navigation.addExtra(forwards);
        }

        // On a single-page list neither button exists, so no empty navigation row or extra newline
        // is appended.
        if (navigation.getExtra() != null && !navigation.getExtra().isEmpty()) {
            message.addExtra("\n");
            message.addExtra(navigation);
        }

        return message;
    }
}
