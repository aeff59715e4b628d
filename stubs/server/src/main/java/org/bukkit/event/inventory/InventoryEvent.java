// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    protected InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    /** The opened (top) inventory. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
