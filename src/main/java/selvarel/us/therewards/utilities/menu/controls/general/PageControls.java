/*
 * Renders a configurable menu button from the YAML section at the stored path. The click handler
 * is empty, so pressing the button has no effect from this class. The item is rebuilt from the
 * document on each getButtonItem call. A missing section or blank material gives STONE and a
 * disabled entry gives AIR. Otherwise the display name, lore, amount, glint, item flags and custom
 * model data are passed to ItemBuilder. The player argument is not read.
 */
package selvarel.us.therewards.utilities.menu.controls.general;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.block.implementation.Section;
import selvarel.us.therewards.libs.theAPI.utilities.item.ItemBuilder;
import selvarel.us.therewards.utilities.menu.Controls;

public class PageControls extends Controls {

    private final String path;
    private final YamlDocument yamlDocument;

    public PageControls(String path, YamlDocument yamlDocument) {
        this.path = path;
        this.yamlDocument = yamlDocument;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        Section section = this.yamlDocument.getSection(this.path);
        if (section == null) {
            return new ItemStack(Material.STONE);
        }

        // For example, enabled false with no material returns AIR, because this test runs before
        // the material check.
        if (!section.getBoolean("enabled")) {
            return new ItemStack(Material.AIR);
        }

        String materialName = section.getString("material");
        if (materialName == null || materialName.isEmpty()) {
            return new ItemStack(Material.STONE);
        }

        String name = section.getString("display_name");
        List<String> loreStringList = section.getStringList("lore");
        List<String> processedLore = new ArrayList<>();
        for (String line : loreStringList) {
            processedLore.add(line);
        }

        // When these keys are absent, the defaults are amount 1, glowing false and model_data 0.
        int amount = section.getInt("amount", 1);
        boolean glowing = section.getBoolean("glowing", false);
        int customModelData = section.getInt("model_data", 0);
        List<String> flags = section.getStringList("item_flags");

        // An empty item_flags list becomes an empty set, and duplicate flag names collapse in the
        // HashSet.
        return new ItemBuilder(materialName)
                .setName(name)
                .setLore(processedLore)
                .setAmount(amount)
                .setEnchanted(glowing)
                .addFlagsFromConfig(new HashSet<>(flags))
                .setCustomModelData(customModelData)
                .build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int clickedButton) {

    }
}
