// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
