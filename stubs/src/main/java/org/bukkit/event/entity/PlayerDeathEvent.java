// Stand-in for the Paper API: a player dies.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Lacks Paper's drops, experience and death message.
 */
public class PlayerDeathEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerDeathEvent(Player player) { super(player); }

    @Override public Player getEntity() { return (Player) entity; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
