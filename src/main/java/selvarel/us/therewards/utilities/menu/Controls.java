/*
 * Defines the base type for menu buttons. A subclass supplies the item through getButtonItem and
 * may override the click hooks. By default a click does nothing, asks for no refresh, is cancelled
 * and allows shift. Lombok generates accessors for the fields, and the update and page flags are
 * read through those accessors, so a subclass can override them. buildItem turns a config section
 * into an ItemStack: each text value gets PAPI placeholders resolved first and colour translation
 * second.
 */
package selvarel.us.therewards.utilities.menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.config.block.implementation.Section;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.libs.theAPI.utilities.item.ItemBuilder;

@Getter
@Setter
public abstract class Controls {

    /**
     * Captured when a button is constructed, so TheRewards.getInstance() must already be set by
     * then.
     */
    private final TheRewards theRewards = TheRewards.getInstance();
    private boolean updateTask;
    private boolean updateAfterClick;
    private int page;
    /**
     * Wraps a fixed item that is the same for every player; the click hooks keep their defaults,
     * so clicking it is cancelled and does nothing.
     */
    public static Controls placeholder(ItemStack item) {
        return new Controls() {
            @Override
            public ItemStack getButtonItem(Player player) {
                return item;
            }
        };
    }
    public ItemStack buildItem(Section section, Player player) {
        // A missing section or a blank material yields plain stone instead of failing.
        if (section == null || section.getString("material") == null || section.getString("material").isEmpty()) {
            return new ItemStack(Material.STONE);
        }

        // Placeholders are resolved in the material too, so the item type can differ per player.
        String material = Utils.setPAPI(player, section.getString("material"));
        String name = section.getString("display_name");
        if (name == null || name.isEmpty()) {
            name = "";
        }
        name = Utils.setPAPI(player, name);

        List<String> loreLines = section.getStringList("lore");
        List<String> processedLore = new ArrayList<>();

        for (String line : loreLines) {
            // Placeholders run before translate, so colour codes inside placeholder values are
            // translated as well.
            processedLore.add(Utils.translate(Utils.setPAPI(player, line)));
        }

        // Defaults when a key is absent are amount 1, no glow, model data 0 and a visible tooltip.
        int amount = section.getInt("amount", 1);
        boolean enchanted = section.getBoolean("glowing", false);
        int modelData = section.getInt("model_data", 0);
        List<String> itemFlags = section.getStringList("item_flags");
        boolean hideTooltip = section.getBoolean("hide_tooltip", false);

        ItemBuilder builder = new ItemBuilder(material)
                .setName(Utils.translate(name))
                .setLore(processedLore)
                .setAmount(amount)
                .setEnchanted(enchanted)
                .addFlagsFromConfig( new HashSet<>(itemFlags))
                .setCustomModelData(modelData)
                .setHideTooltip(hideTooltip);

        return builder.build();
    }

    public abstract ItemStack getButtonItem(Player player);

    public void clicked(Player player, int slot, ClickType clickType, int button) {}
    public boolean shouldUpdate(Player player, int slot, ClickType clickType) {
        return false;
    }

    public boolean shouldCancel(Player player, int slot, ClickType clickType) {
        return true;
    }

    public boolean shouldShift(Player player, int slot, ClickType clickType) {
        return true;
    }

    public void close(Player player) {
        // Closing is scheduled through the plugin scheduler rather than done inside the current
        // call.
        TheRewards.getInstance().getScheduler().runTask(player::closeInventory);
    }

}
