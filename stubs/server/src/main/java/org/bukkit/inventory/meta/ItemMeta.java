// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The name, lore, flags and data of an item, implemented by the host; equal metas compare equal.
 */
public interface ItemMeta extends Cloneable {
    /** Null when it has none. */
    String getDisplayName();

    void setDisplayName(String name);

    /** Null when it has none. */
    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);

    void setCustomModelData(Integer data);

    void setEnchantmentGlintOverride(Boolean override);

    void setHideTooltip(boolean hideTooltip);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
