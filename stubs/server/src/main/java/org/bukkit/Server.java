// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server, implemented by the host. Libraries probe {@code getClass()} of it: a class whose simple
 * name is not {@code CraftServer} makes Adventure and triumph-gui skip their CraftBukkit reflection.
 */
public interface Server {
    String getName();

    /** For example {@code "git-Standin-1 (MC: 1.21.1)"}. */
    String getVersion();

    /** For example {@code "1.21.1-R0.1-SNAPSHOT"}; triumph-gui reads the version number from it. */
    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    boolean getOnlineMode();

    /** The online player with that name (ignoring case), or null. */
    Player getPlayer(String name);

    /** The player with that name, online or not; never null. */
    OfflinePlayer getOfflinePlayer(String name);

    ConsoleCommandSender getConsoleSender();

    /** Runs the line (without the slash) as the sender; false if the command is unknown or failed. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Sends the message to every online player and the console; returns how many players got it. */
    int broadcastMessage(String message);

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    /** As Paper has it; Spigot keeps the command map private. */
    CommandMap getCommandMap();

    /** {@code plugins/update}: its parent is the plugins folder. */
    File getUpdateFolderFile();

    ItemFactory getItemFactory();

    UnsafeValues getUnsafe();

    Inventory createInventory(InventoryHolder owner, int size, String title);
}
