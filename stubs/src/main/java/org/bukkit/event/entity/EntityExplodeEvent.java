// Stand-in for the Paper API: an entity explodes; the blocks left in blockList are destroyed.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/**
 * Paper's event is Cancellable and has a yield; this stub has neither.
 */
public class EntityExplodeEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Location location;
    private final List<Block> blocks;

    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks) {
        super(entity);
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() { return location.clone(); }
    public List<Block> blockList() { return blocks; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
