// Stand-in for the Paper API: a click on a raw slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Lacks Paper's view, click type, slot and result; shift and right click are set directly instead
 * of being derived from the click type.
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity who;
    private final ItemStack current;
    private final int rawSlot;
    private final boolean shift;
    private final boolean right;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, ItemStack current, int rawSlot, boolean shift, boolean right) {
        this.who = who;
        this.current = current;
        this.rawSlot = rawSlot;
        this.shift = shift;
        this.right = right;
    }

    public HumanEntity getWhoClicked() { return who; }
    public ItemStack getCurrentItem() { return current; }
    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shift; }
    public boolean isRightClick() { return right; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
