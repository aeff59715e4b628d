// Part of the stand-in server, written for this project's tests and runs.
package standin.server;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An online player, from its join to its quit; what it is sent is printed as {@code [name] text}.
 */
final class StandInPlayer implements Player {
    final StandInServer server;
    final StandInServer.Account account;
    private final PlayerInventory inventory = new PlayerInv();
    private View view;

    private StandInPlayer(StandInServer server, StandInServer.Account account) {
        this.server = server;
        this.account = account;
    }

    static void join(StandInServer server, String name) {
        StandInServer.Account account = server.account(name);
        if (account.player != null) {
            StandInServer.print("Player " + account.name + " is already online");
            return;
        }
        StandInPlayer player = new StandInPlayer(server, account);
        account.player = player;
        server.online.put(account.name.toLowerCase(Locale.ROOT), player);
        StandInServer.LOG.info(account.name + "[/127.0.0.1] logged in with UUID " + account.uuid);
        server.pluginManager.callEvent(new PlayerJoinEvent(player));
        account.playedBefore = true;
        StandInServer.LOG.info(account.name + " joined the game");
    }

    void quit() {
        closeInventory();
        server.pluginManager.callEvent(new PlayerQuitEvent(this));
        server.online.remove(account.name.toLowerCase(Locale.ROOT));
        account.player = null;
        StandInServer.LOG.info(account.name + " left the game");
    }

    /** Prints the open inventory (or the player's own): its title, then each filled slot. */
    void show() {
        Inventory shown = view == null ? inventory : view.top;
        print("showing: " + (view == null ? "own inventory" : view.title));
        for (int slot = 0; slot < shown.getSize(); slot++) {
            ItemStack item = shown.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                StringBuilder line = new StringBuilder("slot " + slot + ": " + item.getType() + " x" + item.getAmount());
                if (meta != null && meta.getDisplayName() != null) {
                    line.append(" \"").append(meta.getDisplayName()).append('"');
                }
                for (String lore : meta == null || meta.getLore() == null ? List.<String>of() : meta.getLore()) {
                    line.append(" | ").append(lore);
                }
                print(line.toString().replace('\n', ' '));
            }
        }
    }

    /** Clicks a raw slot of the open view: the top inventory, then the player's 27 + 9 slots. */
    void click(int rawSlot, String how) {
        if (view == null) {
            print("no open inventory to click");
            return;
        }
        int topSize = view.top.getSize();
        Inventory clicked = rawSlot < topSize ? view.top : inventory;
        int slot = rawSlot < topSize ? rawSlot : rawSlot - topSize < 27 ? rawSlot - topSize + 9 : rawSlot - topSize - 27;
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryAction action = clicked.getItem(slot) == null ? InventoryAction.NOTHING
                : type == ClickType.RIGHT ? InventoryAction.PICKUP_HALF
                : type == ClickType.SHIFT_LEFT ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        // Unlike on a Bukkit server, no item moves after this event, whether it is cancelled or
        // not; only the cancellation is reported.
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot, type, action, -1);
        server.pluginManager.callEvent(event);
        print("clicked " + rawSlot + " " + type + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void print(String text) {
        StandInServer.print("[" + getName() + "] ", text);
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public String getName() {
        return account.name;
    }

    @Override
    public boolean hasPermission(String name) {
        // Unlike Bukkit, an op has every node, even ones that default to false or not-op, and
        // other players have only the nodes added to their account, with no plugin.yml defaults or
        // child nodes.
        return account.op || account.permissions.contains(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                // Colours and click or hover actions are dropped, and only the plain text is
                // printed.
                print(BaseComponent.toPlainText(components));
            }
        };
    }

    @Override
    public UUID getUniqueId() {
        return account.uuid;
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public Location getLocation() {
        // A fixed point in the one world, not a tracked position.
        return new Location(server.world, 0.5, 64, 0.5);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = inventory instanceof StandInInventory own ? own.title : inventory.getType().name();
        view = new View(inventory, title);
        if (inventory instanceof StandInInventory own) {
            own.viewers.add(this);
        }
        // A cancelled InventoryOpenEvent still leaves the view open here, whereas Bukkit then does
        // not open the inventory.
        server.pluginManager.callEvent(new InventoryOpenEvent(view));
        print("open: " + title);
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            View closing = view;
            server.pluginManager.callEvent(new InventoryCloseEvent(closing));
            if (closing.top instanceof StandInInventory own) {
                own.viewers.remove(this);
            }
            if (view == closing) {
                view = null;
            }
            print("close: " + closing.title);
        }
    }

    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return account.player == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return account.playedBefore;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return account.getStatistic(statistic);
    }

    @Override
    public void incrementStatistic(Statistic statistic, int amount) {
        account.incrementStatistic(statistic, amount);
    }

    @Override
    public void decrementStatistic(Statistic statistic, int amount) {
        account.decrementStatistic(statistic, amount);
    }

    @Override
    public void chat(String message) {
        // No chat or command-preprocess event is called here, as a Bukkit server would call before
        // handling the line.
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
        } else {
            String line = "<" + getName() + "> " + message;
            StandInServer.LOG.info(ChatColor.stripColor(line));
            for (StandInPlayer player : server.getOnlinePlayers()) {
                player.sendMessage(line);
            }
        }
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade timings are ignored and only the texts are printed.
        print("title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location is ignored and nothing is played; the call is only printed.
        print("sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + getName() + "}";
    }

    /** The open inventory above the player's own. */
    private final class View extends InventoryView {
        final Inventory top;
        final String title;

        View(Inventory top, String title) {
            this.top = top;
            this.title = title;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }
    }

    /** 0-8 the hot bar, 9-35 the rest, 36-39 armour, 40 the off hand. */
    private final class PlayerInv extends StandInInventory implements PlayerInventory {
        PlayerInv() {
            super(null, 41, "Inventory", InventoryType.PLAYER);
        }
    }
}
