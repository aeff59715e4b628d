// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.inventory;

/**
 * A player's 41 slots: 0-8 the hot bar, 9-35 the rest, 36-39 armour, 40 the off hand.
 */
public interface PlayerInventory extends Inventory {
}
