// Stand-in for the Paper API: a lingering potion's cloud applies to entities.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

/**
 * In this stub the event has no cancelled flag, unlike Paper, where it is Cancellable.
 */
public class AreaEffectCloudApplyEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final List<LivingEntity> affected;

    public AreaEffectCloudApplyEvent(AreaEffectCloud cloud, List<LivingEntity> affected) {
        super(cloud);
        this.affected = affected;
    }

    @Override public AreaEffectCloud getEntity() { return (AreaEffectCloud) entity; }
    public List<LivingEntity> getAffectedEntities() { return affected; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
