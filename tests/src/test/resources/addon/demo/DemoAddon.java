/*
 * Test addon that registers itself as an event listener and a subcommand, schedules a repeating
 * task and keeps a per-player string. Every handled event goes through seen(), which sets the
 * event's cancelled flag from the config's "cancel" list and logs the outcome. The command picks
 * an action from its second argument.
 */
package demo;

import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.TheRewardsAPI;
import selvarel.us.therewards.api.addons.*;
import selvarel.us.therewards.api.addons.commands.AddonCommand;
import selvarel.us.therewards.api.addons.inventory.GuiHelper;
import selvarel.us.therewards.api.events.*;

/** Test data: an addon with a listener, a subcommand, a task, a config and per-player data; its config can make onLoad fail. */
public class DemoAddon extends Addon implements Listener, AddonCommand {
    /**
     * Assigned in onLoad; seen and onConfigReload read it, so they need onLoad to have run first.
     */
    private AddonConfig config;
    private int runs;

    public DemoAddon(String name) { super(name); }

    protected void onLoad(AddonManager manager) {
        // The failure check comes after all registrations, so with "fail" set the listener,
        // command and task are already registered when onLoad throws.
        config = registerAddonConfig("demo");
        registerListener(this);
        registerAddonCommand(this);
        // The pre-increment makes the first log line read "task 1".
        scheduleTask(() -> Bukkit.getLogger().info("[" + getName() + "] task " + ++runs), 0, 40);
        if (config.getBoolean("fail")) throw new IllegalStateException(getName() + " fails to load");
    }
    protected void onUnload() { }
    protected void onConfigReload() {
        // Reloads before logging, so the logged list is the one seen() will use from now on.
        config.reload();
        Bukkit.getLogger().info("[Demo] cancels " + config.getStringList("cancel"));
    }

    private void seen(Event event) {
        // The simple class name, for example "NewDayEvent", must match a "cancel" entry exactly.
        // An event not listed is set to not cancelled, which overrides any earlier cancellation.
        String name = event.getClass().getSimpleName();
        ((Cancellable) event).setCancelled(config.getStringList("cancel").contains(name));
        Bukkit.getLogger().info("[Demo] " + name + (((Cancellable) event).isCancelled() ? " cancelled" : " seen"));
    }
    @EventHandler public void on(PlayerClaimRewardsEvent e) { seen(e); }
    @EventHandler public void on(PlayerClaimStreakEvent e) { seen(e); }
    @EventHandler public void on(LostStreakEvent e) { seen(e); }
    @EventHandler public void on(NewDayEvent e) { seen(e); }
    @EventHandler public void on(ReminderReceiveEvent e) { seen(e); }

    public List<String> getNames() { return List.of("demo"); }
    public boolean allowNonPlayersToExecute() { return false; }
    public List<String> getPermissionsToExecute() { return List.of(); }
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
    public boolean executeCommand(CommandSender sender, String[] args) {
        Player p = (Player) sender;
        UUID id = p.getUniqueId();
        TheRewardsAPI api = TheRewards.getInstance().getApi();
        // Fewer than two arguments gives the empty string, which falls to the default case.
        switch (args.length > 1 ? args[1] : "") {
            case "set" -> savePlayerData(id, args[2]).thenRun(() -> p.sendMessage("demo saved"));
            case "get" -> loadPlayerData(id, String.class).thenAccept(v -> p.sendMessage("demo data " + v));
            case "api" -> p.sendMessage("api " + (api.getRewardByName(args[2]) != null) + " " + api.isReward(args[2]) + " " + api.availableStreak(id));
            case "gui" -> GuiHelper.createGuiSafe("Demo menu", 1).ifPresent(gui -> gui.open(p));
            case "age" -> { // moves the last streak claim three days back
                // 259200000 ms is 3 × 24 × 60 × 60 × 1000.
                TheRewards.getInstance().getDatabase().getPlayerData(id).getStreakData().setClaim(System.currentTimeMillis() - 259200000L);
                // Saves only after the in-memory change, so the aged claim is what gets stored.
                TheRewards.getInstance().getDatabase().savePlayerData(id).thenRun(() -> p.sendMessage("demo aged"));
            }
            default -> { }
        }
        // Returns true for every action, including unknown ones.
        return true;
    }
}
