// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command; the host's command map runs {@link #execute} and {@link #tabComplete} for it.
 */
public abstract class Command {
    private final String name;
    private final String usageMessage;
    private final List<String> aliases;
    private CommandMap commandMap;

    /** Nothing reads the description, so it is not kept. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    /** Runs the command; false makes the host send the usage message. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** The completions of the last argument; none unless overridden. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit's default completes online player names instead.
        return Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Called by the command map that takes this command; false if another map holds it. */
    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = commandMap;
        return true;
    }

    /** Releases the command from that map; false if it is not the map holding it. */
    public boolean unregister(CommandMap commandMap) {
        // Bukkit returns true when no map holds the command; this stub returns false.
        if (this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = null;
        return true;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
