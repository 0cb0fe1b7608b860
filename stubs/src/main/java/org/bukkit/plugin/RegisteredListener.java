// Stand-in for the Paper API: one @EventHandler method of a registered listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Calls the handler method directly by reflection, where Paper goes through an EventExecutor.
 */
public class RegisteredListener {

    private final Listener listener;
    private final Method method;
    private final Plugin plugin;
    private final EventPriority priority;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Method method, Plugin plugin, EventPriority priority, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.plugin = plugin;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }

    public void callEvent(Event event) {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // As a server does, the failure is reported and the other handlers still run.
            System.err.println("Could not pass event " + event.getEventName() + " to " + plugin.getName());
            e.getCause().printStackTrace();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
