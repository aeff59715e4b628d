// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Makes item metas, implemented by the host.
 */
public interface ItemFactory {
    /** A new, empty meta for that material, or null for air. */
    ItemMeta getItemMeta(Material material);
}
