// Stand-in for the Paper API: an event; each event class has its own HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
}
