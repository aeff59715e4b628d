// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The listeners registered for one event class, in priority order. Every list made is remembered, so
 * a listener or a plug-in can be removed from all of them at once.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> byPriority = new EnumMap<>(EventPriority.class);
    private RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            byPriority.put(priority, new ArrayList<>());
        }
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // Registering the same listener twice adds it twice here, where Bukkit throws
        // IllegalStateException.
        byPriority.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> listeners : byPriority.values()) {
            listeners.removeIf(registered -> registered.getListener() == listener);
        }
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> listeners : byPriority.values()) {
            listeners.removeIf(registered -> registered.getPlugin() == plugin);
        }
        baked = null;
    }

    /** LOWEST first; within a priority, in the order registered. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> all = new ArrayList<>();
            byPriority.values().forEach(all::addAll);
            baked = all.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }
}
