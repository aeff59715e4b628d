// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    PlayerInventory getInventory();

    /** Opens the inventory (firing InventoryOpenEvent, and InventoryCloseEvent for one already open). */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open inventory, firing InventoryCloseEvent; nothing if none is open. */
    void closeInventory();

    boolean isSleeping();
}
