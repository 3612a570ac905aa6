// Stand-in for the Bukkit API, not the real thing: the plug-ins, their listeners and the delivery of events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    /** Ordered by priority, LOWEST first. */
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    /** Adds the plug-in and runs its onEnable. */
    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Runs onDisable once and drops the plug-in's listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        handlers.removeIf(handler -> handler.plugin == plugin);
        plugin.onDisable();
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) disablePlugin(loaded.get(i));
    }

    /** Every method with @EventHandler and one event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings.priority()));
    }

    /** Calls each handler whose parameter fits, skipping ignoreCancelled ones once the event is cancelled. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.settings.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(handler.method.getName() + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
