// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    Spigot spigot();

    /** Chat components, as Spigot adds them. */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);
    }
}
