/*
 * Wraps one ItemStack and its ItemMeta; the setters change them in place and return this for
 * chaining, and build writes the meta back onto the stack. The meta setters do nothing when
 * getItemMeta returned null, as it does for air. build returns the same ItemStack each time, so
 * calling build again after more setters changes the stack already returned.
 */
package selvarel.us.therewards.libs.theAPI.utilities.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import selvarel.us.therewards.libs.theAPI.utilities.Utils;

/**
 * Builds menu items; names and lore are colour-translated. An unknown material gives stone.
 */
public class ItemBuilder {
    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(String material) {
        // matchMaterial ignores case; null or unmatched names fall back to STONE, and a matched
        // name is looked up twice.
        this(material == null || Material.matchMaterial(material) == null ? Material.STONE : Material.matchMaterial(material));
    }

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    public ItemBuilder setName(String name) {
        if (meta != null && name != null) {
            meta.setDisplayName(Utils.translate(name));
        }
        return this;
    }

    public ItemBuilder setLore(List<String> lore) {
        if (meta != null && lore != null) {
            List<String> lines = new ArrayList<>();
            lore.forEach(line -> lines.add(Utils.translate(line)));
            meta.setLore(lines);
        }
        return this;
    }

    public ItemBuilder setAmount(int amount) {
        // Amounts below 1, including 0 and negatives, become 1; no upper limit is applied here.
        item.setAmount(Math.max(1, amount));
        return this;
    }

    public ItemBuilder setEnchanted(boolean enchanted) {
        if (meta != null && enchanted) {
            // Passing false leaves any earlier override in place; this never removes the glint.
            meta.setEnchantmentGlintOverride(true);
        }
        return this;
    }

    /**
     * Flag names that are not item flags are skipped.
     */
    public ItemBuilder addFlagsFromConfig(Set<String> flags) {
        if (meta != null && flags != null) {
            for (String flag : flags) {
                try {
                    // Names are upper-cased, so "hide_enchants" matches HIDE_ENCHANTS.
                    meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase()));
                } catch (IllegalArgumentException ignored) {
                    // unknown flag
                }
            }
        }
        return this;
    }

    public ItemBuilder setCustomModelData(int modelData) {
        // 0 means no custom model data and leaves the meta unchanged.
        if (meta != null && modelData != 0) {
            meta.setCustomModelData(modelData);
        }
        return this;
    }

    public ItemBuilder setHideTooltip(boolean hideTooltip) {
        if (meta != null) {
            // Unlike the other setters, false is applied here too.
            meta.setHideTooltip(hideTooltip);
        }
        return this;
    }

    public ItemStack build() {
        if (meta != null) {
            // Meta changes reach the stack only at this point.
            item.setItemMeta(meta);
        }
        return item;
    }
}
