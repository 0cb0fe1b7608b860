// Stand-in for the Paper API: the handlers of one event class, kept in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) { ALL.add(this); }
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        // A stable sort: within one priority, handlers keep the order they were registered in.
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) { ALL.forEach(list -> list.remove(plugin)); }
    }

    public static void unregisterAll() {
        unregisterAll(null);
    }

    private synchronized void remove(Plugin plugin) {
        listeners.removeIf(l -> plugin == null || l.getPlugin() == plugin);
    }
}
