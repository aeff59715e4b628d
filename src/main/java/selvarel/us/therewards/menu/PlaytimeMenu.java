/*
 * Shows a player the playtime rewards as a paged chest inventory whose size, slots, buttons, title
 * and open actions come from the layouts configuration under inventories.playtime. The constructor
 * builds an empty GUI and fixes the page count. setPage then clears the inventory and places that
 * page's rewards sorted by time. It adds the navigation, close and back buttons, custom items and
 * air fillers, sets the title and opens the inventory. Button clicks, nextPage and previousPage
 * all go back through setPage.
 */
package selvarel.us.therewards.menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.guis.guis.Gui;
import selvarel.us.therewards.libs.guis.guis.GuiItem;
import selvarel.us.therewards.libs.kyori.adventure.text.Component;
import selvarel.us.therewards.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.manager.playtime.PlayTime;
import selvarel.us.therewards.utilities.PluginUtils;
import selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem.CloseButton;
import selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem.InertItemButton;
import selvarel.us.therewards.utilities.menu.buttons.PlaytimeButton;
import selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem.StaticItemButton;

public class PlaytimeMenu implements PageNavigator {

    private final TheRewards plugin;
    private final Gui gui;
    private final Player player;
    /**
     * Current 1-based page, set by setPage before anything is drawn and read by the navigation
     * click handlers when they fire.
     */
    private int page;
    /**
     * Fixed at construction from the layout's rewards.times list and never recomputed while pages
     * change.
     */
    private final int maxPages;

    private static final String CONFIG_PATH = "inventories.playtime";

    public PlaytimeMenu(Player player) {
        this.plugin = TheRewards.getInstance();
        this.page = 1;
        this.player = player;
        // plugin has to be assigned before this call, because buildGui reads the layouts through
        // it.
        this.gui = buildGui();
        List<Map<?, ?>> timesList = plugin.getLayouts().getMapList(CONFIG_PATH + ".rewards.times");
        int totalItems = timesList != null ? timesList.size() : 0;
        int slotCount = getSlotCount();
        // Ceiling of entries over slots: 30 entries with the default 28 slots give 2 pages, while
        // a missing or empty list gives 0, so no next button is ever shown.
        this.maxPages = (int) Math.ceil((double) totalItems / slotCount);
    }

    private Gui buildGui() {
        int configSize = plugin.getLayouts().getInt(CONFIG_PATH + ".size");
        int rows = 6;

        // A size of 27 gives 3 rows; 30, 63 or a missing key, which reads as 0, all fall back to 6
        // rows.
        if (configSize % 9 == 0 && configSize >= 9 && configSize <= 54) {
            rows = configSize / 9;
        }

        return Gui.gui()
                .title(Component.empty())
                .rows(rows)
                .create();
    }

    /**
     * Counts comma-separated entries without parsing them, so "10, 11,12" gives 3. setPage indexes
     * the array from getSlots with this count, which is why the default of 28 matches the default
     * array's length.
     */
    public int getSlotCount() {
        String slotsString = plugin.getLayouts().getString(CONFIG_PATH + ".rewards.config.slots");
        if (slotsString == null || slotsString.isEmpty()) {
            return 28; // Default slot count
        }
        return slotsString.split(",").length;
    }

    /**
     * Each entry is trimmed and parsed as an int; a non-numeric entry throws NumberFormatException
     * out of this method and so out of setPage.
     */
    public int[] getSlots() {
        String slotsString = plugin.getLayouts().getString(CONFIG_PATH + ".rewards.config.slots");
        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43}; // Default slots

        if (slotsString != null && !slotsString.isEmpty()) {
            String[] slotsArray = slotsString.split(",");
            slots = new int[slotsArray.length];
            for (int i = 0; i < slotsArray.length; i++) {
                slots[i] = Integer.parseInt(slotsArray[i].trim());
            }
        }

        return slots;
    }

    @Override
    public void setPage(int page) {
        this.page = page;

        // Every slot is emptied first, so items from the previous page do not stay behind where
        // the new page leaves gaps.
        for (int i = 0; i < gui.getRows() * 9; i++) {
            gui.removeItem(i);
        }

        int[] slots = getSlots();
        Set<Integer> filledSlots = new HashSet<>();

        int slotCount = getSlotCount();
        // Window into the sorted rewards: with 28 slots and 40 rewards, page 2 covers indexes 28
        // to 39 and fills slots[0] through slots[11].
        int startIndex = (page - 1) * slotCount;
        int endIndex = Math.min(startIndex + slotCount, plugin.getRewardsManager().getPlaytimeRewards().size());

        List<Map.Entry<Integer, PlayTime>> sortedEntries = new ArrayList<>(plugin.getRewardsManager().getPlaytimeRewards().entrySet());
        // Sorting by key puts the rewards in ascending time order, so page contents follow the
        // time values and not the map's iteration order.
        sortedEntries.sort(Map.Entry.comparingByKey());

        boolean incrementAmount = TheRewards.getInstance().getConf().getBoolean("config.playtime.increment_amount");
        // The stack amount carries on across pages: with 28 slots, page 2 starts at 29 and page 3
        // at 57, and anything above 64 is cut to 64.
        int currentAmount = Math.min(1 + (page - 1) * slotCount, 64); // Capped at 64

        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<Integer, PlayTime> entry = sortedEntries.get(i);
            Integer time = entry.getKey();
            PlayTime playTime = entry.getValue();

            int slot = slots[i - startIndex];

            // Copied to an effectively final local so the click lambda can capture it, since
            // currentAmount changes later in the loop.
            final int finalAmount = currentAmount;

            gui.setItem(slot, new GuiItem(new PlaytimeButton(time, playTime, currentAmount).getButtonItem(player),
                    event -> {
                        // A click builds a fresh button and then redraws only the clicked slot, so
                        // its item reflects any state the click changed.
                        new PlaytimeButton(time, playTime, finalAmount).clicked(player, event.getSlot(), event.getClick(), event.getHotbarButton());
                        gui.updateItem(event.getSlot(), new PlaytimeButton(time, playTime, finalAmount).getButtonItem(player));
                    }));
            filledSlots.add(slot);

            // With increment_amount on, each following reward shows one more than the last, up to
            // 64; with it off, every reward on the page uses the page's starting amount.
            if (incrementAmount && currentAmount < 64) {
                currentAmount++;
            }
        }

        // The next button is placed only when a later page exists, and an item whose material is
        // AIR is not placed, so its slot stays free for custom items and fillers.
        if (this.page < maxPages) {
            PluginUtils.loadSingleButton(CONFIG_PATH + ".items.buttons.next", plugin.getLayouts(),
                            key -> new InertItemButton(CONFIG_PATH + ".items.buttons.next", plugin.getLayouts()),
                            gui.getRows())
                    .forEach((slot, button) -> {
                        if (button.getButtonItem(player).getType() != Material.AIR) {
                            gui.setItem(slot, new GuiItem(button.getButtonItem(player), event -> {
                                // this.page is read at click time, so the bound is checked against
                                // the page shown at that moment.
                                if (this.page < maxPages) {
                                    setPage(this.page + 1);
                                }
                            }));
                            filledSlots.add(slot);
                        }
                    });
        }

        if (this.page > 1) {
            PluginUtils.loadSingleButton(CONFIG_PATH + ".items.buttons.previous", plugin.getLayouts(),
                            key -> new InertItemButton(CONFIG_PATH + ".items.buttons.previous", plugin.getLayouts()),
                            gui.getRows())
                    .forEach((slot, button) -> {
                        if (button.getButtonItem(player).getType() != Material.AIR) {
                            gui.setItem(slot, new GuiItem(button.getButtonItem(player), event -> {
                                if (this.page > 1) {
                                    setPage(this.page - 1);
                                }
                            }));
                            filledSlots.add(slot);
                        }
                    });
        }

        PluginUtils.loadSingleButton(CONFIG_PATH + ".items.buttons.close", plugin.getLayouts(),
                        key -> new CloseButton(CONFIG_PATH + ".items.buttons.close", plugin.getLayouts()),
                        gui.getRows())
                .forEach((slot, button) -> {
                    if (button.getButtonItem(player).getType() != Material.AIR) {
                        gui.setItem(slot, new GuiItem(button.getButtonItem(player),
                                event -> button.clicked(player, event.getSlot(), event.getClick(), event.getHotbarButton())));
                        filledSlots.add(slot);
                    }
                });

        PluginUtils.loadSingleButton(CONFIG_PATH + ".items.buttons.back", plugin.getLayouts(),
                        key -> new StaticItemButton(CONFIG_PATH + ".items.buttons.back", plugin.getLayouts()),
                        gui.getRows())
                .forEach((slot, button) -> {
                    if (button.getButtonItem(player).getType() != Material.AIR) {
                        // Back opens a new PagedMenu at its first page rather than reopening an
                        // earlier menu object.
                        gui.setItem(slot, new GuiItem(button.getButtonItem(player), event -> new PagedMenu(player).setPage(1)));
                        filledSlots.add(slot);
                    }
                });

        // Custom items come after the rewards and buttons and skip any slot already in
        // filledSlots, so those take precedence in a shared slot.
        addCustomButtons(filledSlots);
        fillEmptySlots(filledSlots);

        gui.update();
        // Clicks on slots with no item action of their own are cancelled, so nothing can be taken
        // out of the menu.
        gui.setDefaultClickAction(event -> event.setCancelled(true));

        // {totalpages} is replaced before Utils.setPAPI runs for the player and {page} after it;
        // the result is colour-translated and parsed as section-coded legacy text.
        gui.updateTitle(LegacyComponentSerializer.legacySection().deserialize(Utils.translate(Utils.setPAPI(player,
                plugin.getLayouts().getString(CONFIG_PATH + ".title").replace("{totalpages}", maxPages + "")
        ).replace("{page}", page + ""))));

        List<String> actions = plugin.getLayouts().getStringList(CONFIG_PATH + ".open-actions");
        // Opening puts this menu into the plugin's per-player open-menu map, and closing removes
        // the player's entry.
        gui.setOpenGuiAction(event -> plugin.getOpenMenus().put(player, this));
        gui.setCloseGuiAction(event -> plugin.getOpenMenus().remove(player));
        // Open actions run on every setPage call, so each page change runs them again before the
        // inventory opens.
        plugin.getActionExecutor().finalExecuteActions(player, actions);

        gui.open(player);
    }

    private void addCustomButtons(Set<Integer> filledSlots) {
        PluginUtils.loadCustomButtons(CONFIG_PATH + ".custom-items", plugin.getLayouts(), gui.getRows())
                .forEach((slot, controls) -> {
                    if (!filledSlots.contains(slot)) {
                        gui.setItem(slot, new GuiItem(controls.getButtonItem(player), event ->
                                controls.clicked(player, event.getSlot(), event.getClick(), event.getHotbarButton())));
                        filledSlots.add(slot);
                    }
                });
    }

    /**
     * Every slot not yet taken gets an AIR item whose click is cancelled.
     */
    private void fillEmptySlots(Set<Integer> filledSlots) {
        for (int i = 0; i < gui.getInventory().getSize(); i++) {
            if (!filledSlots.contains(i)) {
                gui.setItem(i, new GuiItem(new ItemStack(Material.AIR), event -> event.setCancelled(true)));
            }
        }
    }

    /**
     * True for any Number and for strings that parse as an int; "3.5", null and other types give
     * false.
     */
    public static boolean isNumeric(Object o) {
        if (o instanceof Number) {
            return true;
        }
        if (o instanceof String) {
            try {
                Integer.parseInt((String) o);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public void nextPage() {
        // At the last page, or when maxPages is 0, this does nothing.
        if (page < maxPages) {
            setPage(page + 1);
        }
    }

    @Override
    public void previousPage() {
        // At page 1 this does nothing.
        if (page > 1) {
            setPage(page - 1);
        }
    }
}
