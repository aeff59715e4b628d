/*
 * Shows a player the streak rewards as a paged chest inventory laid out from the layouts
 * configuration under inventories.streak. The constructor builds an empty GUI and fixes the page
 * count from the configured days. setPage clears the inventory and places that page's streak days
 * in ascending order, with each button given the GUI, the slot array and the highest day. It then
 * adds the navigation, close and back buttons, custom items and air fillers, sets the title, runs
 * the open actions and opens the inventory. Page changes from buttons, nextPage and previousPage
 * all go through setPage.
 */
package selvarel.us.therewards.menu;

import java.util.ArrayList;
import java.util.Collections;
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
import selvarel.us.therewards.manager.streak.Streak;
import selvarel.us.therewards.utilities.PluginUtils;
import selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem.CloseButton;
import selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem.InertItemButton;
import selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem.StaticItemButton;
import selvarel.us.therewards.utilities.menu.buttons.StreakButton;

public class StreakMenu implements PageNavigator {

    private final TheRewards plugin;
    private final Gui gui;
    private final Player player;
    /**
     * Current 1-based page, written by setPage and read by the next and previous click handlers
     * when they fire.
     */
    private int page;
    /**
     * Set once from the layout's rewards.days list and not changed afterwards.
     */
    private final int maxPages;

    private static final String CONFIG_PATH = "inventories.streak";

    public StreakMenu(Player player) {
        this.plugin = TheRewards.getInstance();
        this.page = 1;
        this.player = player;
        // buildGui reads the layouts through plugin, so plugin is assigned before this call.
        this.gui = buildGui();
        List<Map<?, ?>> daysList = plugin.getLayouts().getMapList(CONFIG_PATH + ".rewards.days");
        int totalItems = daysList != null ? daysList.size() : 0;
        int slotCount = getSlotCount();
        // Ceiling division: 29 configured days with the default 28 slots give 2 pages, and an
        // absent or empty list gives 0 pages.
        this.maxPages = (int) Math.ceil((double) totalItems / slotCount);
    }

    private Gui buildGui() {
        int configSize = plugin.getLayouts().getInt(CONFIG_PATH + ".size");
        int rows = 6;

        // Only a multiple of 9 from 9 to 54 is used, so 45 gives 5 rows while 50 or a missing key,
        // read as 0, falls back to 6.
        if (configSize % 9 == 0 && configSize >= 9 && configSize <= 54) {
            rows = configSize / 9;
        }

        return Gui.gui()
                .title(Component.empty())
                .rows(rows)
                .create();
    }

    /**
     * Number of comma-separated entries, unparsed; with no slots string it returns 28, the length
     * of the default array in getSlots, which keeps the page window and the slot array the same
     * size.
     */
    public int getSlotCount() {
        String slotsString = plugin.getLayouts().getString(CONFIG_PATH + ".rewards.config.slots");
        if (slotsString == null || slotsString.isEmpty()) {
            return 28; // Default slot count
        }
        return slotsString.split(",").length;
    }

    /**
     * A trimmed entry that is not an int makes Integer.parseInt throw, which ends setPage before
     * the inventory opens.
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

        // All slots are cleared so nothing from the previous page remains.
        for (int i = 0; i < gui.getRows() * 9; i++) {
            gui.removeItem(i);
        }

        int[] slots = getSlots();
        Set<Integer> filledSlots = new HashSet<>();

        // The highest streak day, or 0 when there are none, is handed to every StreakButton along
        // with the GUI and the slot array.
        int maxDays = plugin.getRewardsManager().getStreakRewards().keySet().stream().max(Integer::compareTo).orElse(0);
        List<Integer> sortedDays = new ArrayList<>(plugin.getRewardsManager().getStreakRewards().keySet());
        // Days are shown in ascending order whatever order the rewards map keeps.
        Collections.sort(sortedDays);

        int slotCount = getSlotCount();
        // With 28 slots and 60 days, page 3 starts at index 56 and stops at 60, placing four days
        // in slots[0] to slots[3].
        int startDayIndex = (page - 1) * slotCount;
        int endDayIndex = Math.min(startDayIndex + slotCount, sortedDays.size());

        for (int i = startDayIndex; i < endDayIndex; i++) {
            Integer day = sortedDays.get(i);
            Streak streak = plugin.getRewardsManager().getStreakRewards().get(day);

            // A day whose value is null is skipped, leaving its slot for custom items or air
            // fillers; later days are not moved into it.
            if (streak != null) {
                int slot = slots[i - startDayIndex];

                gui.setItem(slot, new GuiItem(new StreakButton(day, streak, gui, slots, maxDays).getButtonItem(player),
                        event -> {
                            // Each click uses a new StreakButton, then redraws only the clicked
                            // slot so the item shows the state after the click.
                            new StreakButton(day, streak, gui, slots, maxDays).clicked(player, event.getSlot(), event.getClick(), event.getHotbarButton());
                            gui.updateItem(event.getSlot(), new StreakButton(day, streak, gui, slots, maxDays).getButtonItem(player));
                        }));
                filledSlots.add(slot);
            }
        }

        // Next is placed only while a later page exists; a button whose item is AIR is not placed,
        // so its slot stays open for later items.
        if (this.page < maxPages) {
            PluginUtils.loadSingleButton(CONFIG_PATH + ".items.buttons.next", plugin.getLayouts(),
                            key -> new InertItemButton(CONFIG_PATH + ".items.buttons.next", plugin.getLayouts()),
                            gui.getRows())
                    .forEach((slot, button) -> {
                        if (button.getButtonItem(player).getType() != Material.AIR) {
                            gui.setItem(slot, new GuiItem(button.getButtonItem(player), event -> {
                                // The bound is checked again when the click fires, using the page
                                // shown at that time.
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
                        // Back opens a fresh PagedMenu at page 1.
                        gui.setItem(slot, new GuiItem(button.getButtonItem(player), event -> new PagedMenu(player).setPage(1)));
                        filledSlots.add(slot);
                    }
                });

        // Custom items run after the rewards and buttons and only take slots still free; every
        // remaining slot then gets a cancelled AIR item.
        addCustomButtons(filledSlots);
        fillEmptySlots(filledSlots);

        gui.update();

        // Any click without its own action is cancelled, so items cannot be moved out of the menu.
        gui.setDefaultClickAction(event -> event.setCancelled(true));

        // {totalpages} is filled in before Utils.setPAPI runs for the player and {page} after it,
        // then colour codes are translated and the text is parsed as section-coded legacy text.
        gui.updateTitle(LegacyComponentSerializer.legacySection().deserialize(Utils.translate(Utils.setPAPI(player,
                plugin.getLayouts().getString(CONFIG_PATH + ".title").replace("{totalpages}", maxPages + "")
        ).replace("{page}", page + ""))));

        // These actions run on every setPage call, including each page change, before the
        // inventory opens.
        List<String> actions = plugin.getLayouts().getStringList(CONFIG_PATH + ".open-actions");
        // While the inventory is open, the plugin's open-menu map holds this menu for the player;
        // closing removes the entry.
        gui.setOpenGuiAction(event -> plugin.getOpenMenus().put(player, this));
        gui.setCloseGuiAction(event -> plugin.getOpenMenus().remove(player));
        plugin.getActionExecutor().finalExecuteActions(player, actions);

        gui.open(player);
    }

    /**
     * Any Number counts, as does a string Integer.parseInt accepts; "7" gives true, while "7.5",
     * null and other types give false.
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

    private void addCustomButtons(Set<Integer> filledSlots) {
        PluginUtils.loadCustomButtons(CONFIG_PATH + ".custom-items", plugin.getLayouts(), gui.getRows())
                .forEach((slot, controls) -> {
                    // A slot already taken by a reward or a button keeps that item, and the custom
                    // item for it is dropped.
                    if (!filledSlots.contains(slot)) {
                        gui.setItem(slot, new GuiItem(controls.getButtonItem(player), event ->
                                controls.clicked(player, event.getSlot(), event.getClick(), event.getHotbarButton())));
                        filledSlots.add(slot);
                    }
                });
    }

    /**
     * Walks every inventory slot and covers each one not in filledSlots with a cancelled AIR item.
     */
    private void fillEmptySlots(Set<Integer> filledSlots) {
        for (int i = 0; i < gui.getInventory().getSize(); i++) {
            if (!filledSlots.contains(i)) {
                gui.setItem(i, new GuiItem(new ItemStack(Material.AIR), event -> event.setCancelled(true)));
            }
        }
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public void nextPage() {
        // Does nothing on the last page, or at all when maxPages is 0.
        if (page < maxPages) {
            setPage(page + 1);
        }
    }

    @Override
    public void previousPage() {
        // Does nothing on page 1.
        if (page > 1) {
            setPage(page - 1);
        }
    }
}
