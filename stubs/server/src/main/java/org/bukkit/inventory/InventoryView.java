// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.inventory;

/**
 * An inventory a player has open. A class, not an interface, because triumph-gui calls it with
 * invokevirtual.
 */
public abstract class InventoryView {
    public abstract Inventory getTopInventory();
}
