// Part of the stand-in server, written for this project's tests and runs.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * The plug-ins by name, in load order; the event bus; the services plug-ins offer each other.
 */
final class StandInPluginManager implements PluginManager, ServicesManager {
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new ArrayList<>();

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or package-private @EventHandler is never
        // registered, unlike Bukkit, which also reads the declared methods; nor is the plug-in
        // checked for being enabled, where Bukkit throws IllegalPluginAccessException.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (target, event) -> {
                if (type.isInstance(event)) {
                    try {
                        method.invoke(target, event);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception cause ? cause : e;
                    }
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        for (Class<?> type = event; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                ((HandlerList) method.invoke(null))
                        .register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot get the handler list of " + event.getName(), e);
            }
        }
        throw new IllegalArgumentException(event.getName() + " has no static getHandlerList method");
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made: Bukkit throws IllegalStateException for an asynchronous event
        // fired on the main thread, or a synchronous one fired off it, but here either kind runs
        // on the calling thread.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) {
                continue;
            }
            try {
                listener.callEvent(event);
            } catch (Throwable e) {
                StandInServer.LOG.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + listener.getPlugin().getDescription().getFullName(), e);
            }
        }
    }

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new Service<>(service, provider, priority, plugin));
        services.sort(Comparator.comparing(registration -> -registration.getPriority().ordinal()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.stream()
                .filter(registration -> ((Service<?>) registration).service == service).findFirst().orElse(null);
    }

    synchronized void unregisterServices(Plugin plugin) {
        services.removeIf(registration -> registration.getPlugin() == plugin);
    }

    private static final class Service<T> extends RegisteredServiceProvider<T> {
        final Class<T> service;

        Service(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
            super(provider, priority, plugin);
            this.service = service;
        }
    }
}
