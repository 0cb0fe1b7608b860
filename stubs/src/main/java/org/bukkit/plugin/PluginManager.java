// Stand-in for the Paper API: the loaded plugins and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Each @EventHandler method joins the HandlerList of the event class it takes. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Paper also finds non-public declared handlers, so a
        // private @EventHandler is skipped here.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // Paper logs a malformed handler; this stub skips it silently.
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            try {
                HandlerList list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                list.register(new RegisteredListener(listener, method, plugin, handler.priority(), handler.ignoreCancelled()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No static getHandlerList on " + method.getParameterTypes()[0].getName(), e);
            }
        }
    }

    public void callEvent(Event event) {
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            listener.callEvent(event);
        }
    }
}
