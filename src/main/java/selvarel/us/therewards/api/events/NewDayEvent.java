/*
 * Carries to listeners the date that has just begun and the one it replaced, both LocalDate values
 * with no time or zone attached. The cancelled flag starts false and changes only through
 * setCancelled. getHandlers and the static getHandlerList return the same class-wide handler list,
 * which Bukkit needs for registration.
 */
package selvarel.us.therewards.api.events;

import java.time.LocalDate;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Called when the date changes in the configured time zone; cancelling suppresses the new-day messages.
 */
public class NewDayEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled = false;
    private final LocalDate newDate;
    /**
     * Nothing here requires this to be exactly one day before newDate.
     */
    private final LocalDate oldDate;

    public NewDayEvent(LocalDate newDate, LocalDate oldDate) {
        this.newDate = newDate;
        this.oldDate = oldDate;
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

    public LocalDate getNewDate() {
        return newDate;
    }

    public LocalDate getOldDate() {
        return oldDate;
    }
}
