// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.command;

import java.util.Map;

/**
 * The server's commands, implemented by the host.
 */
public interface CommandMap {
    /**
     * Registers the command under its lower-cased name, its aliases and {@code fallbackPrefix:name};
     * a name already taken by another command is kept only in the prefixed form. The map calls
     * {@link Command#register(CommandMap)}. False when the plain name was taken.
     */
    boolean register(String fallbackPrefix, Command command);

    /**
     * Every registered name, prefixed ones included, to its command. The live map: removing from it
     * removes the command from the server.
     */
    Map<String, Command> getKnownCommands();
}
