/*
 * Menu button whose icon is built from the config section at a stored path, and whose click runs
 * that path's actions list through the plugin's action executor.
 */
package selvarel.us.therewards.utilities.menu.buttons;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.utilities.menu.Controls;

public class ActionButton extends Controls {
    private final TheRewards plugin = TheRewards.getInstance();
    private final String path;
    private final YamlDocument document;

    @Override
    public ItemStack getButtonItem(Player player) {
        return buildItem(document.getSection(path), player);
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // The actions list is read from the document on each click, not stored when the button is
        // built, so it reflects the document's contents at click time.
        List<String> actions = document.getStringList(path + ".actions");
        plugin.getActionExecutor().finalExecuteActions(player, actions);
    }

    @Override
    public boolean isUpdateTask() {
        return false;
    }

    public ActionButton(String path, YamlDocument document) {
        this.path = path;
        this.document = document;
    }
}
