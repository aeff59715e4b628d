// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Inventory clickedInventory;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarButton;

    /**
     * @param clickedInventory the top or the bottom inventory of the view, or null for a click outside
     * @param slot the slot in the clicked inventory
     * @param hotbarButton 0-8 for a NUMBER_KEY click, otherwise -1
     */
    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, ClickType click,
                               InventoryAction action, int hotbarButton) {
        super(view);
        // Bukkit's constructor takes a raw slot of the view and works out the clicked inventory
        // itself; here it is given.
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
        this.action = action;
        this.hotbarButton = hotbarButton;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(slot);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
