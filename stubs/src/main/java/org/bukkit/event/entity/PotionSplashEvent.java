// Stand-in for the Paper API: a splash potion breaks over entities.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

/**
 * Paper's event extends ProjectileHitEvent, is Cancellable and holds intensities; this stub does
 * none of these.
 */
public class PotionSplashEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final List<LivingEntity> affected;

    public PotionSplashEvent(ThrownPotion potion, List<LivingEntity> affected) {
        super(potion);
        this.affected = affected;
    }

    @Override public ThrownPotion getEntity() { return (ThrownPotion) entity; }
    public Collection<LivingEntity> getAffectedEntities() { return List.copyOf(affected); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
