/*
 * Shows a player a chest menu of rewards split across pages, with each reward placed at the slots
 * its configuration lists for its page. setPage clears every slot, and renderPage then fills the
 * grid in layers: rewards, next and previous buttons, custom items, then empty filler. One
 * filledSlots set is shared across the layers, so later layers skip taken slots. Opening the menu
 * starts a one-second timer that redraws rewards marked for update and registers the menu in the
 * plugin's open-menu map; closing stops the timer and removes the entry.
 */
package selvarel.us.therewards.menu;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.guis.guis.Gui;
import selvarel.us.therewards.libs.guis.guis.GuiItem;
import selvarel.us.therewards.libs.kyori.adventure.text.Component;
import selvarel.us.therewards.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.manager.rewards.Rewards;
import selvarel.us.therewards.utilities.PluginUtils;
import selvarel.us.therewards.utilities.menu.Controls;
import selvarel.us.therewards.utilities.menu.buttons.RewardButton;
import selvarel.us.therewards.utilities.menu.buttons.ButtonMenuItem.InertItemButton;

public class PagedMenu implements PageNavigator {

    private final TheRewards plugin = TheRewards.getInstance();
    private final Player player;
    private final Gui gui;
    private int currentPage = 1;
    /**
     * Read once at construction, so pages added later cannot be reached from this instance.
     */
    private final int totalPages;
    private static final String SECTION_PATH = "inventories.rewards";

    /**
     * Created each time the inventory opens and shut down when it closes.
     */
    private ScheduledExecutorService scheduler;

    public PagedMenu(Player player) {
        this.player = player;
        this.gui = createGui();
        this.totalPages = plugin.getRewardsManager().getMaxPage();
    }

    private Gui createGui() {
        int size = plugin.getLayouts().getInt(SECTION_PATH + ".size");
        // Only a multiple of 9 from 9 to 54 is accepted: size 27 gives 3 rows, while 30 or 0 falls
        // back to 6 rows.
        int rows = (size % 9 == 0 && size >= 9 && size <= 54)
                ? size / 9
                : 6;
        // The title starts empty and is set for each page in renderPage.
        return Gui.gui()
                .title(Component.empty())
                .rows(rows)
                .create();
    }

    /**
     * Redraws only the update-flagged rewards on the current page, swapping the shown item with
     * updateItem instead of building new click actions.
     */
    public void refreshButtons() {
        for (Map.Entry<String, Rewards> entry : plugin.getRewardsManager().getRewards().entrySet()) {
            Rewards rewards = entry.getValue();
            if (!rewards.isUpdate()) {
                continue;
            }

            String slotStr = rewards.getSlot();
            int rewardPage = rewards.getPage();
            if (rewardPage != currentPage) {
                continue;
            }
            Controls control = new RewardButton(rewards.getName(), rewards, rewardPage);

            // A slot string such as "10, 11,12" yields slots 10, 11 and 12; a non-numeric part
            // makes Integer.parseInt throw, and slots outside the grid are skipped.
            if (slotStr.contains(",")) {
                for (String s : slotStr.split(",")) {
                    int currentSlot = Integer.parseInt(s.trim());
                    if (isValidSlot(currentSlot)) {
                        gui.updateItem(currentSlot, control.getButtonItem(player));
                    }
                }
            } else {
                int currentSlot = Integer.parseInt(slotStr.trim());
                if (isValidSlot(currentSlot)) {
                    gui.updateItem(currentSlot, control.getButtonItem(player));
                }
            }
        }
    }

    @Override
    public void setPage(int page) {
        // The page is not range-checked here; nextPage, previousPage and the arrow buttons check
        // it before calling.
        this.currentPage = page;
        // Clears every slot so items from the previous page do not linger where this page places
        // nothing.
        int maxSlot = gui.getRows() * 9;
        for (int i = 0; i < maxSlot; i++) {
            gui.removeItem(i);
        }
        renderPage(page);
    }

    private boolean isValidSlot(int slot) {
        return slot >= 0 && slot < (gui.getRows() * 9);
    }

    private void renderPage(int page) {
        // Collects slots taken by rewards and arrows so that custom items and the air filler never
        // overwrite them.
        Set<Integer> filledSlots = new HashSet<>();

        // Renderizar recompensas normales
        for (Map.Entry<String, Rewards> entry : plugin.getRewardsManager().getRewards().entrySet()) {
            Rewards rewards = entry.getValue();
            String name = rewards.getName();
            String slotStr = rewards.getSlot();
            int rewardPage = rewards.getPage();
            if (rewardPage != page) {
                continue;
            }
            Controls control = new RewardButton(name, rewards, rewardPage);

            if (slotStr.contains(",")) {
                for (String s : slotStr.split(",")) {
                    int currentSlot = Integer.parseInt(s.trim());
                    if (isValidSlot(currentSlot)) {
                        gui.setItem(currentSlot,
                                new GuiItem(control.getButtonItem(player), e -> {
                                    control.clicked(player, currentSlot, e.getClick(), e.getHotbarButton());
                                    gui.updateItem(currentSlot, control.getButtonItem(player));
                                })
                        );
                        filledSlots.add(currentSlot);
                    }
                }
            } else {
                int currentSlot = Integer.parseInt(slotStr.trim());
                if (isValidSlot(currentSlot)) {
                    gui.setItem(currentSlot,
                            new GuiItem(control.getButtonItem(player), e -> {
                                control.clicked(player, currentSlot, e.getClick(), e.getHotbarButton());
                                gui.updateItem(currentSlot, control.getButtonItem(player));
                            })
                    );
                    filledSlots.add(currentSlot);
                }
            }
        }

        // With totalPages 3, page 3 shows no next arrow and page 1 no previous arrow. Arrows are
        // placed without consulting filledSlots, so an arrow can cover a reward on the same slot.
        if (currentPage < totalPages) {
            PluginUtils.loadSingleButton(SECTION_PATH + ".items.buttons.next", plugin.getLayouts(),
                    current -> new InertItemButton(SECTION_PATH + ".items.buttons.next", plugin.getLayouts()),
                    gui.getRows()
            ).forEach((slot, button) -> {
                // An AIR item turns the arrow off and leaves the slot free for later layers.
                if (button.getButtonItem(player).getType() != Material.AIR) {
                    gui.setItem(slot, new GuiItem(button.getButtonItem(player), e -> {
                        // The bound is checked again at click time against the current page.
                        if (currentPage < totalPages) {
                            setPage(currentPage + 1);
                        }
                    }));
                    filledSlots.add(slot);
                }
            });
        }

        if (currentPage > 1) {
            PluginUtils.loadSingleButton(SECTION_PATH + ".items.buttons.previous", plugin.getLayouts(),
                    current -> new InertItemButton(SECTION_PATH + ".items.buttons.previous", plugin.getLayouts()),
                    gui.getRows()
            ).forEach((slot, button) -> {
                if (button.getButtonItem(player).getType() != Material.AIR) {
                    gui.setItem(slot, new GuiItem(button.getButtonItem(player), e -> {
                        if (currentPage > 1) {
                            setPage(currentPage - 1);
                        }
                    }));
                    filledSlots.add(slot);
                }
            });
        }
        fillCustomButtons(filledSlots);
        fillEmptySlots(filledSlots);

        gui.update();
        // Clicks on slots without their own action are cancelled, so items cannot be taken or
        // placed.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.setOpenGuiAction(event -> {
            // Refresh updatable reward buttons once per second while the menu is open
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(() -> {
                // The executor runs on its own thread, so refreshButtons, which changes the
                // inventory, is handed to the plugin's scheduler.
                TheRewards.getInstance().getScheduler().runTask(this::refreshButtons);
            }, 1, 1, TimeUnit.SECONDS);
            // The map is keyed by player, so a newer menu for the same player replaces this entry.
            plugin.getOpenMenus().put(player, this);
        });
        gui.setCloseGuiAction(event -> {
            if (scheduler != null) {
                scheduler.shutdown();
            }
            plugin.getOpenMenus().remove(player);
        });
        // {totalpages} and {page} are replaced first, then Utils.setPAPI and Utils.translate run,
        // and the legacy section-sign text becomes a Component.
        gui.updateTitle(LegacyComponentSerializer.legacySection().deserialize(Utils.translate(Utils.setPAPI(
                player,
                plugin.getLayouts().getString(SECTION_PATH + ".title")
                        .replace("{totalpages}", String.valueOf(totalPages))
                        .replace("{page}", String.valueOf(page))
        ))));
        List<String> openActions = plugin.getLayouts().getStringList(SECTION_PATH + ".open-actions");
        // Since every setPage ends here, the open-actions also run on each page change.
        plugin.getActionExecutor().finalExecuteActions(player, openActions);
        gui.open(player);
    }

    private void fillCustomButtons(Set<Integer> filledSlots) {
        PluginUtils.loadCustomButtons(SECTION_PATH + ".custom-items", plugin.getLayouts(), gui.getRows())
                .forEach((slot, button) -> {
                    // Custom items fill only free slots, and the first item given for a slot wins.
                    if (!filledSlots.contains(slot)) {
                        gui.setItem(slot,
                                new GuiItem(
                                        button.getButtonItem(player),
                                        e -> button.clicked(player, e.getSlot(), e.getClick(), e.getHotbarButton())
                                )
                        );
                        filledSlots.add(slot);
                    }
                });
    }

    /**
     * Every slot still unused gets an AIR item whose click is cancelled, which completes the
     * cleared grid.
     */
    private void fillEmptySlots(Set<Integer> filledSlots) {
        int inventorySize = gui.getInventory().getSize();
        for (int i = 0; i < inventorySize; i++) {
            if (!filledSlots.contains(i)) {
                gui.setItem(i, new GuiItem(new ItemStack(Material.AIR), e -> e.setCancelled(true)));
            }
        }
    }

    @Override
    public int getPage() {
        return currentPage;
    }

    @Override
    public void nextPage() {
        // Does nothing on the last page.
        if (currentPage < totalPages) {
            setPage(currentPage + 1);
        }
    }

    @Override
    public void previousPage() {
        // Does nothing on page 1.
        if (currentPage > 1) {
            setPage(currentPage - 1);
        }
    }
}
