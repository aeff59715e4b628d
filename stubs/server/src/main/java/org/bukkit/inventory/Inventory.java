// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    /** The item in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Puts the item in the slot; null or air empties it. */
    void setItem(int index, ItemStack item);

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();

    /** The players who have this inventory open. */
    List<HumanEntity> getViewers();
}
