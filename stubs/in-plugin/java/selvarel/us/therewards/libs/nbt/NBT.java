// Replacement written for this project: the item NBT library that the plug-in relocates here is not
// served by any registry. Only what the plug-in calls: modify(item, consumer) with setString, which
// keeps the value on the item's persistent data under the plug-in's namespace.
package selvarel.us.therewards.libs.nbt;

import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class NBT {

    private NBT() {
    }

    /**
     * The tags of one item, as the consumer of {@link #modify} sees them.
     */
    public interface ReadWriteNBT {
        void setString(String key, String value);
    }

    public static void modify(ItemStack item, Consumer<ReadWriteNBT> consumer) {
        ItemMeta meta = item.getItemMeta();
        // NBT-API writes a plain tag; here the key is namespaced.
        consumer.accept((key, value) -> meta.getPersistentDataContainer().set(
                new NamespacedKey(JavaPlugin.getProvidingPlugin(NBT.class), key), PersistentDataType.STRING, value));
        item.setItemMeta(meta);
    }
}
