// Part of the stand-in of Vault's API, written for this project's tests and runs.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

/**
 * The permission service a Vault plug-in registers with the services manager.
 */
public abstract class Permission {
    public abstract String getName();

    public abstract boolean playerHas(Player player, String permission);

    /** Grants the node to the player; false if it could not. */
    public abstract boolean playerAdd(Player player, String permission);
}
