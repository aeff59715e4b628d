/*
 * Carries only the player about to be reminded. Listeners stop the reminder by setting the
 * cancelled flag, which starts false and is read back through isCancelled. getHandlers and
 * getHandlerList return the same static handler list, as Bukkit requires for every event class.
 */
package selvarel.us.therewards.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Called before a joining player is reminded of rewards ready to claim; cancelling stops the reminder.
 */
public class ReminderReceiveEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled = false;
    private final Player player;

    public ReminderReceiveEvent(Player player) {
        this.player = player;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Player getPlayer() {
        return player;
    }
}
