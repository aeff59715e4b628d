// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** The completions of the last argument, or null for none. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
