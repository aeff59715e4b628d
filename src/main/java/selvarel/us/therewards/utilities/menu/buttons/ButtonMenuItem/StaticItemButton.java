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

/**
 * Button built from a config section that does nothing when clicked.
 */
@AllArgsConstructor
public class StaticItemButton extends Controls {
    private final String path;
    private final YamlDocument document;

    @Override
    public ItemStack getButtonItem(Player player) {
        // A missing section shows stone, and a section with enabled false or absent shows air.
        Section configAPI = document.getSection(path);
        if (configAPI == null) {
            return new ItemStack(Material.STONE);
        }

        if (!configAPI.getBoolean("enabled")) {
            return new ItemStack(Material.AIR);
        }

        // The material goes through placeholder replacement, but the name and lore are used as
        // written.
        String materialName = Utils.setPAPI(player, configAPI.getString("material"));
        if (materialName == null || materialName.isEmpty()) {
            return new ItemStack(Material.STONE);
        }
        String displayName = configAPI.getString("display_name");

        List<String> loreConfig = configAPI.getStringList("lore");
        List<String> finalLore = new ArrayList<>();
        for (String lineString : loreConfig) {
            finalLore.add(lineString);
        }

        int amount = configAPI.getInt("amount", 1);
        boolean glowing = configAPI.getBoolean("glowing", false);
        int modelData = configAPI.getInt("model_data", 0);
        List<String> itemFlags = configAPI.getStringList("item_flags");
        boolean hideTooltip = configAPI.getBoolean("hide_tooltip", false);

        return new ItemBuilder(materialName).setName(displayName).setLore(finalLore).setAmount(amount).setEnchanted(glowing).addFlagsFromConfig(new HashSet<>(itemFlags)).setCustomModelData(modelData).setHideTooltip(hideTooltip).build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {

    }
}
