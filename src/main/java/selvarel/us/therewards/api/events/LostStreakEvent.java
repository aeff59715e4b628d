/*
 * Carries the joining player and their StreakData to listeners. The cancelled flag starts false,
 * and listeners set it through setCancelled for whoever fired the event to read back with
 * isCancelled. getHandlers and the static getHandlerList return one handler list shared by every
 * instance, as Bukkit requires for each event class.
 */
package selvarel.us.therewards.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import selvarel.us.therewards.data.StreakData;

/**
 * Called when a joining player's streak has expired, before it is reset; cancelling keeps the streak.
 */
public class LostStreakEvent extends Event implements Cancellable {
    /**
     * One list per event class, not per instance, so a listener registered once receives every
     * firing.
     */
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled = false;
    private final Player player;
    private final StreakData streakData;

    public LostStreakEvent(Player player, StreakData streakData) {
        this.player = player;
        this.streakData = streakData;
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

    public StreakData getStreakData() {
        return streakData;
    }
}
