/*
 * Turns configured action lines into handler calls for one player. Each line gets its placeholders
 * replaced and loses its delay tag and optional chance prefix. Its lower-cased bracket tag is then
 * looked up among the handlers filled in by the constructor. Lines with a positive delay are
 * scheduled through TheAPI's scheduler and tracked per player UUID in pendingTasks until they run
 * or cancelPendingTasks drops them. Unknown tags are logged and skipped, so one bad line does not
 * stop the rest.
 */
package selvarel.us.therewards.libs.theAPI.actions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.handler.BroadcastActionHandler;
import selvarel.us.therewards.libs.theAPI.actions.handler.CloseInventoryActionHandler;
import selvarel.us.therewards.libs.theAPI.actions.handler.ConsoleCommandActionHandler;
import selvarel.us.therewards.libs.theAPI.actions.handler.MessageActionHandler;
import selvarel.us.therewards.libs.theAPI.actions.handler.PermissionActionHandler;
import selvarel.us.therewards.libs.theAPI.actions.handler.PlayerChatActionHandler;
import selvarel.us.therewards.libs.theAPI.actions.handler.SoundActionHandler;
import selvarel.us.therewards.libs.theAPI.actions.handler.TitleActionHandler;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;

/**
 * Runs action lines such as "[title] Hello;World <delay=40>": the bracketed tag picks the
 * handler, the rest of the line is its data, and an optional delay in ticks postpones it. A leading
 * "[chance=N]" runs the rest of the line with a probability of N percent.
 */
public class ActionExecutor {
    /**
     * Matched anywhere in the line; only the first match sets the delay, but replaceAll strips
     * every such tag.
     */
    private static final Pattern DELAY = Pattern.compile("<delay=(\\d+)>");
    /**
     * Anchored to the start, so a chance prefix counts only before the tag; the trailing
     * whitespace is consumed so the tag follows directly after substring(chance.end()).
     */
    private static final Pattern CHANCE = Pattern.compile("^\\[chance=(\\d+)]\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Keys include the brackets and are lower case because lookups lower-case the tag first;
     * getActionHandlers exposes this map so more tags can be added.
     */
    private final Map<String, ActionHandler> actionHandlers = new HashMap<>();
    /**
     * Delayed actions still waiting, per player, so they can be dropped when the player leaves.
     */
    private final Map<UUID, Set<BukkitTask>> pendingTasks = new ConcurrentHashMap<>();

    public ActionExecutor() {
        actionHandlers.put("[player]", new PlayerChatActionHandler());
        actionHandlers.put("[sound]", new SoundActionHandler());
        actionHandlers.put("[permission]", new PermissionActionHandler());
        actionHandlers.put("[title]", new TitleActionHandler());
        actionHandlers.put("[command]", new ConsoleCommandActionHandler());
        actionHandlers.put("[message]", new MessageActionHandler());
        actionHandlers.put("[broadcast]", new BroadcastActionHandler());
        actionHandlers.put("[close]", new CloseInventoryActionHandler());
    }

    public Map<String, ActionHandler> getActionHandlers() {
        return actionHandlers;
    }

    public void finalExecuteActions(Player player, List<String> actions) {
        finalExecuteActions(player, actions, Collections.emptyMap());
    }

    public void finalExecuteActions(Player player, List<String> actions, Map<String, String> placeholders) {
        if (actions == null) {
            return;
        }
        // Placeholders are applied before the delay and chance are parsed, so a placeholder value
        // can itself supply a delay or chance number.
        for (String action : actions) {
            String line = action;
            for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
                line = line.replace(placeholder.getKey(), placeholder.getValue());
            }
            int delay = 0;
            Matcher matcher = DELAY.matcher(line);
            if (matcher.find()) {
                // The pattern keeps the value non-negative, but more digits than an int holds make
                // parseInt throw and end the whole loop.
                delay = Integer.parseInt(matcher.group(1));
                line = matcher.replaceAll("");
            }
            line = line.trim();
            Matcher chance = CHANCE.matcher(line);
            if (chance.find()) {
                // nextInt(100) gives 0 to 99, so chance=30 runs on rolls 0 to 29, which is 30 of
                // 100; chance=0 never runs and 100 or more always runs.
                if (ThreadLocalRandom.current().nextInt(100) >= Integer.parseInt(chance.group(1))) {
                    continue;
                }
                line = line.substring(chance.end());
            }
            int end = line.indexOf(']');
            // end > 0 requires a closing bracket after the opening one; for "[Title] Hi" the key
            // is "[title]" and the data becomes "Hi".
            ActionHandler handler = line.startsWith("[") && end > 0 ? actionHandlers.get(line.substring(0, end + 1).toLowerCase()) : null;
            if (handler == null) {
                Bukkit.getLogger().warning("[" + TheAPI.getInstance().getName() + "] Unknown action: " + action);
                continue;
            }
            // PlaceholderAPI values are filled now, so a delayed action shows the values from when
            // it was queued.
            String data = Utils.setPAPI(player, line.substring(end + 1).trim());
            if (delay <= 0) {
                // The delay argument is 0 because any waiting is done by this method; the handlers
                // shown still hand their work to the scheduler for the next tick.
                handler.execute(player, data, 0);
                continue;
            }
            Set<BukkitTask> tasks = pendingTasks.computeIfAbsent(player.getUniqueId(), uuid -> ConcurrentHashMap.newKeySet());
            // A one-element array lets the lambda refer to its own task, which exists only after
            // runTaskLater returns.
            BukkitTask[] task = new BukkitTask[1];
            task[0] = TheAPI.getInstance().getScheduler().runTaskLater(() -> {
                // The task removes itself, so the set holds only tasks that have not yet run.
                tasks.remove(task[0]);
                handler.execute(player, data, 0);
            }, delay);
            tasks.add(task[0]);
        }
    }

    public void cancelPendingTasks(UUID uuid) {
        // Removes the whole entry, so a later delayed action for this player starts a fresh set;
        // an unknown UUID does nothing.
        Set<BukkitTask> tasks = pendingTasks.remove(uuid);
        if (tasks != null) {
            tasks.forEach(BukkitTask::cancel);
        }
    }
}
