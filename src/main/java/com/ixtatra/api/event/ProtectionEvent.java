/*
 * Provides notification events for respawn and newbie protection starting and ending, each a
 * nested subclass of an abstract base that only holds the player. The base has no HandlerList of
 * its own, so listeners register for a nested type, and every subclass keeps a static list that it
 * returns from both getHandlers and getHandlerList. None of them is cancellable, so listeners can
 * observe a change but not stop it, and only RespawnStart carries extra data, the protection
 * length.
 */
package com.ixtatra.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Base of the respawn and newbie protection start and end events.
 */
public abstract class ProtectionEvent extends Event {

    private final Player player;

    protected ProtectionEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public static class RespawnStart extends ProtectionEvent {

        private static final HandlerList HANDLERS = new HandlerList();

        /**
         * Stored as passed, and nothing here checks that it is positive.
         */
        private final int duration;

        public RespawnStart(Player player, int duration) {
            super(player);
            this.duration = duration;
        }

        /** Protection length in seconds. */
        public int getDuration() { return duration; }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static class RespawnEnd extends ProtectionEvent {

        private static final HandlerList HANDLERS = new HandlerList();

        public RespawnEnd(Player player) {
            super(player);
        }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static class NewbieStart extends ProtectionEvent {

        private static final HandlerList HANDLERS = new HandlerList();

        public NewbieStart(Player player) {
            super(player);
        }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static class NewbieEnd extends ProtectionEvent {

        private static final HandlerList HANDLERS = new HandlerList();

        public NewbieEnd(Player player) {
            super(player);
        }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }
}
