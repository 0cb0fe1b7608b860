/*
 * Declares the plugin's three combat events: a cancellable tag event with attacker and victim, End
 * with the player whose tag ran out, and a cancellable Blood event with victim, attacker and a
 * critical flag. Each class keeps its own static HandlerList and returns it from both getHandlers
 * and the static getHandlerList, which is how Bukkit finds the listeners for each event type, so a
 * listener for End never receives tag or Blood calls. Cancelling only sets a field, so the code
 * that fires an event has to read isCancelled afterwards to honour it.
 */
package com.ixtatra.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before two players are combat tagged. Cancelling it leaves both untagged.
 */
public class CombatTagEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player attacker;
    private final Player victim;
    /**
     * Starts false, so the tag goes ahead unless a listener sets it, and a later listener can set
     * it back to false.
     */
    private boolean cancelled;

    public CombatTagEvent(Player attacker, Player victim) {
        this.attacker = attacker;
        this.victim = victim;
    }

    public Player getAttacker() { return attacker; }
    public Player getVictim() { return victim; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * Fired when an online player's combat tag ends.
     */
    public static class End extends Event {

        private static final HandlerList HANDLERS = new HandlerList();

        private final Player player;

        public End(Player player) {
            this.player = player;
        }

        public Player getPlayer() { return player; }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    /**
     * Fired before blood particles and sound play for a hit. Cancelling it skips both.
     */
    public static class Blood extends Event implements Cancellable {

        private static final HandlerList HANDLERS = new HandlerList();

        private final Player victim;
        private final Player attacker;
        private final boolean critical;
        /**
         * Same rule as the outer flag: false until a listener cancels, and a cancelled Blood event
         * skips both the particles and the sound.
         */
        private boolean cancelled;

        public Blood(Player victim, Player attacker, boolean critical) {
            this.victim = victim;
            this.attacker = attacker;
            this.critical = critical;
        }

        public Player getVictim() { return victim; }
        public Player getAttacker() { return attacker; }
        public boolean isCritical() { return critical; }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }
}
