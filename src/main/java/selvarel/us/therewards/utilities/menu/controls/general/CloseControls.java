/*
 * Produces a close button from the YAML section at a stored path, and passes the clicking player
 * to the inherited close method. Each getButtonItem call re-reads the section. It returns STONE
 * when the section or its material is missing and AIR when the entry is disabled. Otherwise the
 * configured name, lore, amount, glint, flags and model data go to ItemBuilder.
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

public class CloseControls extends Controls {
    private final String path;
    private final YamlDocument yamlDocument;

    public CloseControls(String path, YamlDocument yamlDocument) {
        this.path = path;
        this.yamlDocument = yamlDocument;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        Section section = this.yamlDocument.getSection(this.path);

        // This check must come first, since every later read calls a method on the section and
        // would fail on null.
        if (section == null) {
            return new ItemStack(Material.STONE);
        }

        if (!section.getBoolean("enabled")) {
            return new ItemStack(Material.AIR);
        }

        String materialName = section.getString("material");
        if (materialName == null || materialName.isEmpty()) {
            return new ItemStack(Material.STONE);
        }

        String name = section.getString("display_name");
        List<String> loreStringList = section.getStringList("lore");

        // Lore lines are copied unchanged into a fresh list, so each line keeps its order and
        // text.
        List<String> processedLore = new ArrayList<>();
        for (String line : loreStringList) {
            processedLore.add(line);
        }

        int amount = section.getInt("amount", 1);
        boolean glowing = section.getBoolean("glowing", false);
        int customModelData = section.getInt("model_data", 0);
        // Wrapping these in a HashSet below drops repeated flag names, so listing a flag twice has
        // the same effect as listing it once.
        List<String> flags = section.getStringList("item_flags");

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
        // Every click closes, whatever the slot, click type or button.
        this.close(player);
    }
}
