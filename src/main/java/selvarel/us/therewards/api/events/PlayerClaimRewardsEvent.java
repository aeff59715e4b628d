/*
 * Bukkit event, cancellable, carrying the player and the reward being claimed. Code that fires it
 * can read isCancelled afterwards to see whether a listener vetoed the claim.
 */
package selvarel.us.therewards.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import selvarel.us.therewards.manager.rewards.Rewards;

public class PlayerClaimRewardsEvent extends Event implements Cancellable {
    /**
     * One static list shared by every instance. Bukkit finds listeners through getHandlerList, and
     * getHandlers returns the same list.
     */
    private static final HandlerList handlers = new HandlerList();
    /**
     * Starts false, so the claim stands unless a listener calls setCancelled(true).
     */
    private boolean cancelled = false;
    private final Player player;
    private final Rewards reward;

    public PlayerClaimRewardsEvent(Player player, Rewards reward) {
        this.player = player;
        this.reward = reward;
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

    public Player getPlayer() {
        return player;
    }

    public Rewards getReward() {
        return reward;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
