/*
 * Menu button that shows an item built from a config section and has an empty click handler. The
 * section at the stored path is read again on every render, so the item follows the document's
 * current values.
 */
package selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.AllArgsConstructor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.block.implementation.Section;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.libs.theAPI.utilities.item.ItemBuilder;
import selvarel.us.therewards.utilities.menu.Controls;

@AllArgsConstructor
public class StaticItemButton extends Controls {
    private final String path;
    private final YamlDocument document;

    @Override
    public ItemStack getButtonItem(Player player) {
        Section section = document.getSection(path);
        // If no section exists at the path, the button shows a plain stone item.
        if (section == null) {
            return new ItemStack(Material.STONE);
        }

        // Enabled is checked before material, so a disabled entry becomes air even if its material
        // is blank.
        if (!section.getBoolean("enabled")) {
            return new ItemStack(Material.AIR);
        }

        // Only the material is passed through placeholder substitution for the player; the display
        // name and lore are used exactly as written.
        String materialName = Utils.setPAPI(player, section.getString("material"));
        if (materialName == null || materialName.isEmpty()) {
            return new ItemStack(Material.STONE);
        }
        String displayName = section.getString("display_name");

        List<String> loreConfig = section.getStringList("lore");
        List<String> finalLore = new ArrayList<>();
        for (String lineString : loreConfig) {
            finalLore.add(lineString);
        }

        // Missing keys fall back to one item, no glow, model data 0 and a visible tooltip.
        int amount = section.getInt("amount", 1);
        boolean glowing = section.getBoolean("glowing", false);
        int modelData = section.getInt("model_data", 0);
        // The flags are passed as a set, so a flag listed twice is applied once.
        List<String> itemFlags = section.getStringList("item_flags");
        boolean hideTooltip = section.getBoolean("hide_tooltip", false);

        return new ItemBuilder(materialName).setName(displayName).setLore(finalLore).setAmount(amount).setEnchanted(glowing).addFlagsFromConfig(new HashSet<>(itemFlags)).setCustomModelData(modelData).setHideTooltip(hideTooltip).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {

    }
}
