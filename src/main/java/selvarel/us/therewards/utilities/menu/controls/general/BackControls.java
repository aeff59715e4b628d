/*
 * Builds a menu button item from the YAML section found at a stored path. The section is read
 * again on every getButtonItem call, so the item follows the document's current contents. The
 * constructor only stores the path and the document. getButtonItem checks the section, its enabled
 * flag and its material in that order, then hands the remaining keys to ItemBuilder. A click on
 * this button does nothing here.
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

public class BackControls extends Controls {
    private final String path;
    private final YamlDocument yamlDocument;

    public BackControls(String path, YamlDocument yamlDocument) {
        this.path = path;
        this.yamlDocument = yamlDocument;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        // The lookup happens per call rather than in the constructor, so changes made to the
        // document after construction show up on the next render.
        Section section = this.yamlDocument.getSection(this.path);
        if (section == null) {
            return new ItemStack(Material.STONE);
        }

        // This check runs before the material check, so a disabled entry with no material yields
        // AIR rather than the STONE fallback.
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

        // Absent keys fall back to one item, no glint and model data 0; the player argument is
        // never consulted.
        int amount = section.getInt("amount", 1);
        boolean glowing = section.getBoolean("glowing", false);
        int customModelData = section.getInt("model_data", 0);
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

    }
}
